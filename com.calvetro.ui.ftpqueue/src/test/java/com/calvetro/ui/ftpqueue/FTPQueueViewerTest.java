/*
 * Uploads one existing and one missing file through the file transfer service and waits for the
 * job to finish. It then builds FTPQueueViewer from the fixture's context and checks the text of
 * each tab's rows.
 */
package com.calvetro.ui.ftpqueue;

import static org.junit.Assert.assertEquals;

import com.calvetro.commons.FTPQueue;
import com.calvetro.commons.FileTransferService;
import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.ui.ftpexplorer.ExplorerFixture;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Rule;
import org.junit.Test;

public class FTPQueueViewerTest {

	@Rule
	public ExplorerFixture fixture = new ExplorerFixture();

	/** The items' texts; a row's columns joined by spaces, without the tables' destination column. */
	private static List<String> rows(Item... items) {
		List<String> rows = new ArrayList<>();
		for (Item item : items) {
			if (item instanceof TreeItem) {
				TreeItem row = (TreeItem) item;
				rows.add(row.getText(0) + " " + row.getText(1) + " " + row.getText(2));
			} else if (item instanceof TableItem) {
				TableItem row = (TableItem) item;
				// Column 1 of the tables is the destination; skipping it lets table rows compare
				// in the same form as tree rows.
				rows.add(row.getText(0) + " " + row.getText(2) + " " + row.getText(3));
			} else {
				// Items of neither kind, such as tab items, are compared by their single text.
				rows.add(item.getText());
			}
		}
		return rows;
	}

	@Test
	public void showsTheQueuedTransfersInItsTabs() throws Exception {
		new File(fixture.home, "in").mkdir();
		String good = fixture.folder.newFile("a.txt").getPath();
		String missing = new File(fixture.folder.getRoot(), "gone.txt").getPath();
		Job job = fixture.context.get(FileTransferService.class).uploadFiles(new String[] { good, missing }, "/in");
		job.schedule();
		// join waits for the upload job to end, so the queue holds final statuses before the
		// viewer reads it.
		job.join();
		// The viewer is injected with IFTPQueue, so the queue the upload used is bound under that
		// type first.
		fixture.context.set(IFTPQueue.class, fixture.context.get(FTPQueue.class));
		FTPQueueViewer viewer = ContextInjectionFactory.make(FTPQueueViewer.class, fixture.context);
		viewer.updateUI();
		assertEquals(List.of("Active", "Jobs", "Done"), rows(viewer.tabFolder.getItems()));
		assertEquals(0, ((Table) viewer.activeTransfersView.getControl()).getItemCount());
		// One of the job's two files finished, and the job row is expected to read ERROR at 50%.
		assertEquals(List.of("Upload to /in ERROR 50%"), rows(((Tree) viewer.transferJobsView.getControl()).getItems()));
		assertEquals(List.of(good + " FINISHED 100%", missing + " ERROR 0%"),
				rows(((Table) viewer.doneTransfersView.getControl()).getItems()));
		viewer.cleanUp();
	}
}
