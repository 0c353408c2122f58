/*
 * Runs FtpCompressAction and FtpUncompressAction on the explorer from ExplorerFixture, with an SSH
 * server serving the same home folder as the fixture's FTP server. The actions find the SSH host
 * and credentials through a UserManager stub that login() places in the context before the part
 * opens. run() selects a row, executes an action and returns the text of any dialog it raised, or
 * null if none. Archives are checked on disk with ZipFile, and shell() prepares archives with
 * local zip, gzip and tar commands run in home.
 */
package com.calvetro.ui.ftpexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvetro.testing.TestServers;
import com.calvetro.ui.ftpexplorer.actions.FtpCompressAction;
import com.calvetro.ui.ftpexplorer.actions.FtpUncompressAction;
import com.calvetro.users.UserManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.sshd.server.SshServer;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

public class CompressActionsTest {

	@Rule
	public ExplorerFixture fixture = new ExplorerFixture();

	private SshServer sshd;

	@Before
	public void setUp() throws Exception {
		// Serving fixture.home means both servers see the same files.
		sshd = TestServers.ssh(fixture.home);
		// Set before any test opens the part, so the actions can find the stub.
		// aWrongSshPasswordGivesTheWarnings replaces it with a bad password.
		login(TestServers.PASSWORD);
	}

	@After
	public void tearDown() throws Exception {
		sshd.stop();
	}

	@Test
	public void compressesAFileAndAFolderOnTheSshHost() throws Exception {
		Files.writeString(new File(fixture.home, "reads.fastq").toPath(), "ACGT");
		new File(fixture.home, "data").mkdir();
		new File(fixture.home, "data/x.txt").createNewFile();
		fixture.open();
		// "reads.fastq" gives "reads.zip": the extension is replaced, not appended.
		assertNull(run(FtpCompressAction.class, "reads.fastq"));
		assertNull(run(FtpCompressAction.class, "data"));
		assertTrue(fixture.rows().containsAll(List.of("reads.zip", "data.zip")));
		assertEquals(List.of("reads.fastq"), entries("reads.zip"));
		// The folder is archived under its own name, with a directory entry followed by its
		// content.
		assertEquals(List.of("data/", "data/x.txt"), entries("data.zip"));
	}

	@Test
	public void uncompressesZipGzAndTgzAndKeepsExistingFiles() throws Exception {
		for (String name : List.of("a", "b", "c")) {
			Files.writeString(new File(fixture.home, name + ".txt").toPath(), name);
		}
		// zip -m and gzip remove their sources, and c.txt is deleted by hand, so each text file
		// has to come back through uncompressing.
		shell("zip -qm a.zip a.txt && gzip b.txt && tar czf c.tgz c.txt && rm c.txt");
		fixture.open();
		for (String archive : List.of("a.zip", "b.txt.gz", "c.tgz")) {
			assertNull(run(FtpUncompressAction.class, archive));
		}
		// b.txt.gz no longer appears while a.zip and c.tgz remain, so gunzip replaces its archive
		// and the other two are kept.
		assertEquals(List.of("..", "a.txt", "a.zip", "b.txt", "c.tgz", "c.txt"), fixture.rows());
		for (String name : List.of("a", "b", "c")) {
			// Each file holds its own name as text, proving the content came back from its
			// archive.
			assertEquals(name, Files.readString(new File(fixture.home, name + ".txt").toPath()));
		}
		// unzip declines to replace a.txt and ends with a non-zero status
		assertEquals("Failed uncompressing file", run(FtpUncompressAction.class, "a.zip"));
	}

	@Test
	public void compressesAndUncompressesInTheFolderShown() throws Exception {
		new File(fixture.home, "data").mkdir();
		Files.writeString(new File(fixture.home, "data/reads.fastq").toPath(), "ACGT");
		fixture.open();
		fixture.doubleClick("data");
		assertNull(run(FtpCompressAction.class, "reads.fastq"));
		new File(fixture.home, "data/reads.fastq").delete();
		assertNull(run(FtpUncompressAction.class, "reads.zip"));
		assertEquals(List.of("..", "reads.fastq", "reads.zip"), fixture.rows());
	}

	@Test
	public void aWrongSshPasswordGivesTheWarnings() throws Exception {
		new File(fixture.home, "a.txt").createNewFile();
		shell("zip -q a.zip a.txt");
		login("wrong");
		fixture.open();
		assertEquals("Failed compressing file", run(FtpCompressAction.class, "a.txt"));
		assertEquals("Failed uncompressing file", run(FtpUncompressAction.class, "a.zip"));
		assertEquals(List.of("..", "a.txt", "a.zip"), fixture.rows());
	}

	private void login(String password) {
		// Only these four keys are answered; any other key falls back to the caller's default.
		Map<String, String> settings = Map.of("ssh_host", "127.0.0.1", "ssh_port", "" + sshd.getPort(), "ssh_user",
				TestServers.USER, "ssh_password", password);
		fixture.context.set(UserManager.class, new UserManager() {
			@Override
			public String get(String key, String def) {
				return settings.getOrDefault(key, def);
			}
		});
	}

	/**
	 * Selects the row and runs the action as its context menu item does; returns the message of
	 * the dialog it opened (which is closed), or null.
	 */
	private String run(Class<?> action, String row) {
		// Rows are addressed by their displayed text, through its index in the table.
		fixture.explorer.getFTPViewer().getTable().setSelection(fixture.rows().indexOf(row));
		String[] message = new String[1];
		// Re-arms itself every 100 ms while the action runs. It closes every child shell of the
		// fixture shell and keeps the first non-empty label text, so when several dialogs open,
		// the last one's text is returned.
		Runnable closer = new Runnable() {
			@Override
			public void run() {
				for (Shell dialog : fixture.shell.getShells()) {
					message[0] = ExplorerFixture.find(dialog, Label.class, label -> !label.getText().isEmpty()).getText();
					dialog.close();
				}
				fixture.display.timerExec(100, this);
			}
		};
		fixture.display.timerExec(100, closer);
		fixture.run(action);
		// A delay of -1 cancels the pending timer, so the closer stops once the action has
		// returned.
		fixture.display.timerExec(-1, closer);
		return message[0];
	}

	private List<String> entries(String zip) throws Exception {
		try (ZipFile file = new ZipFile(new File(fixture.home, zip))) {
			// Entry names in archive order, compared against the expected layouts.
			return file.stream().map(e -> e.getName()).toList();
		}
	}

	private void shell(String command) throws Exception {
		// Runs in home and requires exit status 0, so a failed setup stops the test here.
		assertEquals(0, new ProcessBuilder("sh", "-c", command).directory(fixture.home).start().waitFor());
	}
}
