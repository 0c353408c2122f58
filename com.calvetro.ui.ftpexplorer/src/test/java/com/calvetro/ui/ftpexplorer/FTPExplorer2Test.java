/*
 * Drives FTPExplorer2 end to end on ExplorerFixture. Files are made in the FTP server's home, the
 * part is opened, and then its rows, the server's working directory or the files on disk are
 * checked. Dialog answers are armed with fixture.answer before fixture.run, because answer only
 * sets a timer that acts once a dialog with a default button is visible. Selections are made by
 * row text with fixture.select or fixture.doubleClick.
 */
package com.calvetro.ui.ftpexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvetro.commons.model.HostInfo;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.ui.ftpexplorer.actions.FtpDeleteAction;
import com.calvetro.ui.ftpexplorer.actions.FtpNewFolderAction;
import com.calvetro.ui.ftpexplorer.actions.FtpRenameAction;

import java.io.File;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectToolItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Rule;
import org.junit.Test;

public class FTPExplorer2Test {

	@Rule
	public ExplorerFixture fixture = new ExplorerFixture();

	@Test
	public void listsTheLoginFolderWithFoldersFirstInNaturalOrder() throws Exception {
		for (String file : new String[] { "file10.txt", "file2.txt", "Banana.txt", "apple.txt" }) {
			new File(fixture.home, file).createNewFile();
		}
		new File(fixture.home, "zeta").mkdir();
		new File(fixture.home, "Alpha").mkdir();
		fixture.open();
		// Reading left to right: the parent row, folders before files, case ignored (Alpha before
		// zeta, apple before Banana), and numbers compared by value (file2 before file10).
		assertEquals(List.of("..", "Alpha", "zeta", "apple.txt", "Banana.txt", "file2.txt", "file10.txt"), fixture.rows());
	}

	@Test
	public void doubleClickEntersAFolderAndGoesBackUp() throws Exception {
		new File(fixture.home, "data/runs").mkdirs();
		fixture.open();
		fixture.doubleClick("data");
		// Checked on the server side through the explorer's FTP client, not through the table.
		assertEquals("/data", fixture.explorer.getFtpClient().printWorkingDirectory());
		// Inside /data only the parent row and its one folder are listed.
		assertEquals(List.of("..", "runs"), fixture.rows());
		fixture.doubleClick("..");
		assertEquals("/", fixture.explorer.getFtpClient().printWorkingDirectory());
	}

	@Test
	public void aLinkIsAFolderOnlyWhenItsTargetEndsWithASlash() {
		FTPFile link = new FTPFile();
		link.setType(FTPFile.SYMBOLIC_LINK_TYPE);
		link.setLink("/srv/data/");
		// A symbolic link counts as a folder only when its target ends with "/".
		assertTrue(FTPExplorer2.isDirectory(link));
		link.setLink("/srv/data");
		assertFalse(FTPExplorer2.isDirectory(link));
	}

	@Test
	public void withoutSettingsTheErrorRowIsShown() {
		// Empty host, user and password replace the fixture login before the part opens.
		fixture.context.set("ACTIVE_LOGIN", new UserLoginInfo(new HostInfo("", "ftp", 21, 22, ""), "", ""));
		fixture.open();
		assertEquals(List.of(FTPExplorer2ContentProvider.NO_FTP_ERROR.getMsg()), fixture.rows());
	}

	@Test
	public void newFolderCleansTheNameAndShowsTheServersRefusal() {
		fixture.open();
		// The typed name "my data (v2)" ends up as "my_data_v2": spaces become underscores and the
		// parentheses are dropped.
		fixture.answer("my data (v2)", dialog -> {
		});
		fixture.run(FtpNewFolderAction.class);
		assertTrue(new File(fixture.home, "my_data_v2").isDirectory());
		assertTrue(fixture.rows().contains("my_data_v2"));

		// Two answers are armed: the first re-enters the existing name, the second reads the
		// failure dialog's label before pressing its default button.
		String[] error = new String[1];
		fixture.answer("my_data_v2", dialog -> {
		});
		fixture.answer(null, dialog -> error[0] = ExplorerFixture.find(dialog, Label.class,
				label -> label.getText().startsWith("Failed creating folder")).getText());
		fixture.run(FtpNewFolderAction.class);
		// The failure text quotes the refused name; a failing assertion prints that text.
		assertTrue(error[0], error[0].contains("'my_data_v2'"));
	}

	@Test
	public void renameRefusesAnExistingName() throws Exception {
		new File(fixture.home, "a.txt").createNewFile();
		new File(fixture.home, "b.txt").createNewFile();
		fixture.open();
		fixture.select("a.txt");
		fixture.answer("b.txt", dialog -> {
			// The read-only field shows the validation message and OK is disabled while the name
			// is taken. The check then types c.txt, which the default-button press that follows
			// submits.
			assertEquals("Name already exists", ExplorerFixture.find(dialog, Text.class, text -> !text.getEditable()).getText());
			assertFalse(dialog.getDefaultButton().isEnabled());
			ExplorerFixture.find(dialog, Text.class, Text::getEditable).setText("c.txt");
		});
		fixture.run(FtpRenameAction.class);
		assertFalse(new File(fixture.home, "a.txt").exists());
		assertTrue(new File(fixture.home, "c.txt").exists() && new File(fixture.home, "b.txt").exists());
		assertEquals(List.of("..", "b.txt", "c.txt"), fixture.rows());
	}

	@Test
	public void deleteRemovesFilesAndWholeFoldersAfterTheConfirmation() throws Exception {
		new File(fixture.home, "data/runs").mkdirs();
		new File(fixture.home, "data/runs/r1.txt").createNewFile();
		new File(fixture.home, "data/notes.txt").createNewFile();
		new File(fixture.home, "a.txt").createNewFile();
		new File(fixture.home, "keep.txt").createNewFile();
		fixture.open();
		fixture.select("data", "a.txt");
		// The empty check just confirms the deletion through the dialog's default button.
		fixture.answer(null, dialog -> {
		});
		fixture.run(FtpDeleteAction.class);
		// Read from disk: data went with its nested folder and files, and a.txt is gone as well.
		assertEquals(List.of("keep.txt"), List.of(fixture.home.list()));
		assertEquals(List.of("..", "keep.txt"), fixture.rows());
	}

	@Test
	public void cancellingTheDeletionKeepsTheEntriesNotYetReached() throws Exception {
		File big = new File(fixture.home, "big");
		big.mkdir();
		// Enough files that the deletion is still running when the cancel arrives.
		for (int i = 0; i < 3000; i++) {
			new File(big, "f" + i).createNewFile();
		}
		new File(fixture.home, "z.txt").createNewFile();
		fixture.open();
		fixture.select("big", "z.txt");
		fixture.answer(null, dialog -> {
		});
		fixture.display.timerExec(10, new Runnable() {
			@Override
			public void run() {
				// While no file of big is gone yet, the deletion has not started, so the timer
				// waits another 10 ms.
				if (big.list().length == 3000) {
					fixture.display.timerExec(10, this);
					return;
				}
				// the deletion has begun: Cancel, the progress dialog's default button
				for (Shell dialog : fixture.display.getShells()) {
					if (dialog != fixture.shell && dialog.isVisible()) {
						// The timer is not re-armed after this, so the cancel is sent once.
						dialog.getDefaultButton().notifyListeners(SWT.Selection, new Event());
					}
				}
			}
		});
		fixture.run(FtpDeleteAction.class);
		// z.txt was selected after big and survives the cancelled run; the listing is refreshed
		// afterwards.
		assertTrue(new File(fixture.home, "z.txt").exists());
		assertEquals(List.of("..", "z.txt"), fixture.rows());
	}

	@Test
	public void refreshFromThePartToolbarShowsNewFiles() throws Exception {
		fixture.open();
		new File(fixture.home, "late.txt").createNewFile();
		// The handler class is named by the last segment of the first toolbar item's contribution
		// URI, and it runs through @Execute like the menu actions.
		String uri = ((MDirectToolItem) fixture.context.get(MPart.class).getToolbar().getChildren().get(0))
				.getContributionURI();
		fixture.run(Class.forName(uri.substring(uri.lastIndexOf('/') + 1)));
		assertEquals(List.of("..", "late.txt"), fixture.rows());
	}
}
