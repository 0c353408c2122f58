/*
 * Runs the delete action against a real FTP server that serves a temporary folder, using the same
 * injection a caller uses, then checks both the disk and the viewer's table. The login, manager
 * and viewer go into one e4 context in that order, because each later object is made from what the
 * context already holds. A repeating timer closes the action's confirmation dialog by pressing its
 * default button.
 */
package com.calvetro.ui.v2.ftpexplorer.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.model.HostInfo;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.ftpservice.internal.FTPManagerImpl;
import com.calvetro.testing.TestServers;
import com.calvetro.ui.v2.ftpexplorer.FTPViewerComponent;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The v2 Delete run as a caller runs it: FTPViewerComponent made by injection over the program's
 * FTPManagerImpl logged in to an FTP server on 127.0.0.1, the confirmation answered with OK.
 */
public class FTPDeleteActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void deletesTheSelectedFilesAndFoldersButNotTheCurrentAndParentRows() throws Exception {
		File home = folder.newFolder("home");
		new File(home, "sub/deep").mkdirs();
		new File(home, "sub/a.txt").createNewFile();
		// Port 0 lets the server pick a free port, which is read back below for the login.
		FtpServer server = TestServers.ftp(0, home);
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		IEclipseContext context = EclipseContextFactory.create();
		context.set("ACTIVE_LOGIN", new UserLoginInfo(
				new HostInfo("127.0.0.1", "ftp", TestServers.getPort(server), 22, ""), TestServers.USER,
				TestServers.PASSWORD));
		IFTPManager manager = ContextInjectionFactory.make(FTPManagerImpl.class, context);
		// The viewer and the action are both injected with this manager, so it must be in the
		// context before either is made.
		context.set(IFTPManager.class, manager);
		try {
			manager.changeWorkingDirectory("/sub");
			FTPViewerComponent viewer = ContextInjectionFactory.make(FTPViewerComponent.class, context);
			viewer.createControl(shell, SWT.NONE);
			// The action is injected with the viewer from the context, so the viewer is bound here
			// before the action runs.
			context.set(FTPViewerComponent.class, viewer);
			Table table = (Table) shell.getChildren()[0];
			// The table has four rows while /sub holds two entries, deep and a.txt, so two of the
			// rows are not entries of the folder.
			assertEquals(4, table.getItemCount());
			table.selectAll();
			Runnable pressOk = new Runnable() {
				@Override
				public void run() {
					for (Shell dialog : display.getShells()) {
						if (dialog != shell && dialog.getDefaultButton() != null) {
							dialog.getDefaultButton().notifyListeners(SWT.Selection, null);
						}
					}
					// The timer reschedules itself, so open dialogs are polled every 200 ms for as
					// long as the action runs.
					display.timerExec(200, this);
				}
			};
			display.timerExec(200, pressOk);
			// This call blocks while the modal confirmation runs its own event loop, and the timer
			// fires inside that loop; that is why the timer is started before the call.
			ContextInjectionFactory.invoke(new FTPDeleteAction(), Execute.class, context);
			// A negative delay cancels the timer so it cannot fire after the test ends.
			display.timerExec(-1, pressOk);
			assertArrayEquals(new String[0], new File(home, "sub").list());
			assertEquals(2, table.getItemCount());
		} finally {
			((FTPManagerImpl) manager).close();
			shell.dispose();
			server.stop();
		}
	}
}
