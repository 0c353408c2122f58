/*
 * Checks file transfers against the fixture's FTP server: uploads through performDrop and a
 * synthetic SWT drop event, downloads through FileTransferService, and the events FTPQueue sends.
 * Transfers run as Eclipse Jobs, and the listing is refreshed later on the display thread. So
 * tests either spin the event loop with await or wait for all jobs through the job manager. Local
 * sources are written in the temporary folder's root, beside home, and remote results are read
 * straight from home.
 */
package com.calvetro.ui.ftpexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvetro.commons.FTPQueue;
import com.calvetro.commons.FileTransferService;
import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.Rule;
import org.junit.Test;

public class TransfersTest {

	@Rule
	public ExplorerFixture fixture = new ExplorerFixture();

	/** Runs the display loop until the condition holds: the listing is refreshed by an asyncExec. */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// Ten seconds at most; once they pass, the assertion fails the test instead of looping
		// forever.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end);
			// readAndDispatch returns false when no event is waiting, so the loop sleeps briefly
			// instead of spinning.
			if (!fixture.display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}

	private String local(String name, String text) throws Exception {
		// The root is outside home, so the source files never appear on the server.
		File file = new File(fixture.folder.getRoot(), name);
		Files.writeString(file.toPath(), text);
		return file.getPath();
	}

	private String remote(String path) throws Exception {
		return Files.readString(new File(fixture.home, path).toPath());
	}

	@Test
	public void droppedFilesReachTheFolderAndTheListingIsRefreshedAfterTheJob() throws Exception {
		new File(fixture.home, "in").mkdir();
		fixture.open();
		// The drop targets /in. The assertion below shows the table then lists /in with its parent
		// row and the two uploads.
		fixture.explorer.performDrop(new String[] { local("a.txt", "alpha"), local("b.txt", "beta") }, "/in");
		await(() -> fixture.rows().contains("b.txt"));
		assertEquals(List.of("..", "a.txt", "b.txt"), fixture.rows());
		assertEquals("alpha", remote("in/a.txt"));
		assertEquals("beta", remote("in/b.txt"));
		// a folder made after the FTP service read the listing, as the explorer's New folder makes it
		new File(fixture.home, "new").mkdir();
		// The folder is missing from the listing read earlier, yet the upload must still land in
		// it.
		fixture.explorer.performDrop(new String[] { local("c.txt", "gamma") }, "/new");
		await(() -> fixture.rows().contains("c.txt"));
		assertEquals("gamma", remote("new/c.txt"));
	}

	@Test
	public void filesDroppedOnAFolderRowGoIntoThatFolderOfTheFolderShown() throws Exception {
		new File(fixture.home, "data/runs").mkdirs();
		fixture.open();
		fixture.doubleClick("data");
		Table table = fixture.explorer.getFTPViewer().getTable();
		// the event SWT hands to a drop listener
		Constructor<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		dndEvent.setAccessible(true);
		Event drop = (Event) dndEvent.newInstance();
		// The shown folder is /data, so dropping on the runs row targets /data/runs.
		drop.item = table.getItem(fixture.rows().indexOf("runs"));
		drop.data = new String[] { local("a.txt", "alpha") };
		((DropTarget) table.getData(DND.DROP_TARGET_KEY)).notifyListeners(DND.Drop, drop);
		// With null family and monitor, join waits for every job, including the upload.
		Job.getJobManager().join(null, null);
		assertEquals("alpha", remote("data/runs/a.txt"));
	}

	@Test
	public void aFailingUploadEndsInErrorAndInDoneAndLeavesTheListing() throws Exception {
		new File(fixture.home, "in").mkdir();
		fixture.open();
		List<String> before = fixture.rows();
		FTPQueue queue = fixture.context.get(FTPQueue.class);
		// The second source does not exist locally, so its transfer fails.
		fixture.explorer.performDrop(new String[] { local("a.txt", "alpha"), fixture.folder.getRoot() + "/gone.txt" },
				"/in");
		await(() -> !queue.getDoneJobs().isEmpty());
		// a refresh would be posted to the display after the Job's end
		Job.getJobManager().join(null, null);
		// Half a second more of event loop lets any late refresh run before the rows are compared.
		long end = System.currentTimeMillis() + 500;
		await(() -> System.currentTimeMillis() > end);
		IFileTransferJob job = queue.getDoneJobs().get(0);
		// One failed file marks the whole job ERROR, although the first file finished.
		assertEquals("ERROR FINISHED ERROR", job.getStatus() + " " + job.getFiles().get(0).getStatus() + " "
				+ job.getFiles().get(1).getStatus());
		assertEquals(job.getFiles(), queue.getDoneFiles());
		assertTrue(queue.getActiveFiles().isEmpty());
		// After a failed job the listing is not changed.
		assertEquals(before, fixture.rows());
	}

	@Test
	public void downloadBringsTheRemoteFileToTheUserHome() throws Exception {
		File localHome = fixture.folder.newFolder("local");
		String userHome = System.getProperty("user.home");
		// user.home is redirected so the download lands in the temporary folder; finally restores
		// it.
		System.setProperty("user.home", localHome.getPath());
		try {
			new File(fixture.home, "in").mkdir();
			Files.writeString(new File(fixture.home, "in/d.txt").toPath(), "delta");
			FTPQueue queue = fixture.context.get(FTPQueue.class);
			fixture.context.get(FileTransferService.class).downloadFilesFrom("/in/d.txt");
			await(() -> !queue.getDoneJobs().isEmpty());
			assertEquals("FINISHED", queue.getDoneFiles().get(0).getStatus().toString());
			assertEquals("delta", Files.readString(new File(localHome, "d.txt").toPath()));
			// a file gone from the server is no empty download
			fixture.context.get(FileTransferService.class).downloadFilesFrom("/in/gone.txt");
			await(() -> queue.getDoneJobs().size() == 2);
			assertEquals("ERROR", queue.getDoneFiles().get(1).getStatus().toString());
		} finally {
			System.setProperty("user.home", userHome);
		}
	}

	@Test
	public void theQueueSendsEveryStepOfATransferInOrder() throws Exception {
		List<String> events = new ArrayList<>();
		// A child context lets the recording broker stand in only for this queue and service, not
		// for the fixture's own.
		IEclipseContext context = fixture.context.createChild();
		// records each event sent, with the status at that moment
		context.set(IEventBroker.class, (IEventBroker) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEventBroker.class },
				(proxy, method, args) -> method.getName().equals("send") && events.add(args[0] + " "
						+ (args[1] instanceof IFileTransferJob ? ((IFileTransferJob) args[1]).getStatus()
								: ((IFtpFileTransfer) args[1]).getStatus()))));
		FTPQueue queue = ContextInjectionFactory.make(FTPQueue.class, context);
		// Registered in the child context so the FileTransferService made next uses this queue.
		context.set(FTPQueue.class, queue);
		Job job = ContextInjectionFactory.make(FileTransferService.class, context)
				.uploadFiles(new String[] { local("a.txt", "alpha") }, "");
		// schedule and join suffice here, since the check uses the recorded events and queue lists
		// rather than the table.
		job.schedule();
		job.join();
		// The job and then the file are announced WAITING. The job starts RUNNING before its file,
		// and the file reports UPDATED while running before it ends FINISHED. Only then does the
		// job report UPDATED and FINISHED.
		assertEquals(List.of("TRANSFER_JOB/NEW WAITING", "TRANSFER_FILE/NEW WAITING", "TRANSFER_JOB/CHANGED RUNNING",
				"TRANSFER_FILE/CHANGED RUNNING", "TRANSFER_FILE/UPDATED RUNNING", "TRANSFER_FILE/CHANGED FINISHED",
				"TRANSFER_JOB/UPDATED RUNNING", "TRANSFER_JOB/CHANGED FINISHED"), events);
		// Every job in the queue has ended up in the done list.
		assertEquals(queue.getJobs(), queue.getDoneJobs());
		assertEquals(queue.getJobs().get(0).getFiles(), queue.getDoneFiles());
		assertEquals("alpha", remote("a.txt"));
	}
}
