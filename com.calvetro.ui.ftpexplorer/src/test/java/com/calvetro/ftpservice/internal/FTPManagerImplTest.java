/*
 * Exercises FTPManagerImpl built by e4 injection from an "ACTIVE_LOGIN" UserLoginInfo, against a
 * local FTP server and, for sftp, a local SSH server, both serving a temporary home folder. Each
 * test lays out files under home with files(), then logs in through login or ftpLogin, which keeps
 * the manager in a field so @After closes it before stopping the server. Rename and paste take
 * full ftp URIs with credentials, built by uri(). Listings are compared as strings from names().
 */
package com.calvetro.ftpservice.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.calvetro.commons.ftpservice.IRemoteFile;
import com.calvetro.commons.model.HostInfo;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.testing.TestServers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FTPManagerImpl made as ServicesAddon makes it, from the active login in an e4 context, against
 * real servers on 127.0.0.1 serving a temporary folder.
 */
public class FTPManagerImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	File home;
	FtpServer ftp;
	FTPManagerImpl manager;

	@Before
	public void startServer() throws Exception {
		home = folder.newFolder("home");
		// Port 0 lets the server choose a free port, which TestServers.getPort reads back.
		ftp = TestServers.ftp(0, home);
	}

	@After
	public void stop() {
		// Null when the test never logged in.
		if (manager != null) {
			manager.close();
		}
		ftp.stop();
	}

	/**
	 * Each call replaces the manager field, so a test that logs in twice closes the first manager
	 * itself. The port is passed twice into HostInfo, and userHome is the login folder.
	 */
	FTPManagerImpl login(String scheme, int port, String userHome, String password) {
		IEclipseContext context = EclipseContextFactory.create();
		context.set("ACTIVE_LOGIN", new UserLoginInfo(new HostInfo("127.0.0.1", scheme, port, port, userHome),
				TestServers.USER, password));
		manager = ContextInjectionFactory.make(FTPManagerImpl.class, context);
		return manager;
	}

	FTPManagerImpl ftpLogin() {
		// An empty login folder gives the chrooted login shown in
		// chrootedOnlyWhenTheLoginFolderIsTheRoot.
		return login("ftp", TestServers.getPort(ftp), "", TestServers.PASSWORD);
	}

	String uri(String path) {
		return "ftp://" + TestServers.USER + ":" + TestServers.PASSWORD + "@127.0.0.1:" + TestServers.getPort(ftp)
				+ path;
	}

	static String[] names(IRemoteFile[] files) {
		// A working-directory row named "sub" becomes ".sub". The expected "..", checked against
		// the parent row, means that row's own name is empty.
		return Arrays.stream(files).map(f -> (f.isCWD() ? "." : f.isParent() ? ".." : "") + f.getName())
				.toArray(String[]::new);
	}

	void files(String... paths) throws Exception {
		for (String path : paths) {
			File file = new File(home, path);
			// Parents are made first so nested paths such as "sub/deep/a.txt" work.
			file.getParentFile().mkdirs();
			// A trailing slash makes a folder. Any other path becomes a file whose text is its own
			// path, which lets the paste test check copied content.
			if (path.endsWith("/")) {
				file.mkdir();
			} else {
				Files.writeString(file.toPath(), path);
			}
		}
	}

	@Test
	public void ftpAndSftpLoginsListCurrentAndParentRowsThenFoldersThenFilesByName() throws Exception {
		files("sub/b.txt", "sub/A.txt", "sub/Zeta/", "sub/alpha/", "sub/.hidden");
		// The current and parent rows come first, then folders ignoring case (alpha before Zeta),
		// then files (A.txt before b.txt); .hidden is expected to be absent.
		String[] expected = { ".sub", "..", "alpha", "Zeta", "A.txt", "b.txt" };
		assertTrue(ftpLogin().isConnected());
		assertTrue(manager.changeWorkingDirectory("sub"));
		assertArrayEquals(expected, names(manager.listFiles(true, true, false)));
		// Closed here because the sftp login below overwrites the manager field.
		manager.close();

		SshServer sshd = TestServers.ssh(home);
		try {
			assertTrue(login("sftp", sshd.getPort(), "", TestServers.PASSWORD).isConnected());
			assertTrue(manager.changeWorkingDirectory("sub"));
			assertArrayEquals(expected, names(manager.listFiles(true, true, false)));
			// (the FTP server leaves hidden names out of its listings itself)
			assertEquals(".hidden", names(manager.listFiles(false, false, true))[2]);
		} finally {
			manager.close();
			sshd.stop();
		}
	}

	@Test
	public void aMissingPathOrAFileListsNothing() throws Exception {
		files("a.txt");
		ftpLogin();
		// Both a missing path and a path naming a file give an empty array, not an exception.
		assertEquals(0, manager.listFiles("/missing").length);
		assertEquals(0, manager.listFiles("/a.txt").length);
	}

	@Test
	public void renameRefusesAnExistingTarget() throws Exception {
		files("a.txt", "b.txt");
		ftpLogin();
		// An existing target makes rename return false and leaves a.txt in place, so the second
		// rename can still succeed.
		assertFalse(manager.rename(uri("/a.txt"), "b.txt"));
		assertTrue(manager.rename(uri("/a.txt"), "c.txt"));
		assertArrayEquals(new String[] { "b.txt", "c.txt" }, names(manager.listFiles()));
	}

	@Test
	public void pasteCopiesWithCopySuffixWhileTakenAndMoves() throws Exception {
		files("a.txt", "sub/");
		ftpLogin();
		// Pasting into the same folder adds "_copy" to the name. The second paste finds a.txt_copy
		// taken and makes a.txt_copy_copy.
		assertTrue(manager.paste(uri("/a.txt"), uri("/"), false));
		assertTrue(manager.paste(uri("/a.txt"), uri("/"), false));
		// With the last argument true, a.txt_copy is moved into sub rather than copied.
		assertTrue(manager.paste(uri("/a.txt_copy"), uri("/sub"), true));
		// the server refuses to move a folder into itself
		assertFalse(manager.paste(uri("/sub"), uri("/sub"), true));
		assertArrayEquals(new String[] { "sub", "a.txt", "a.txt_copy_copy" }, names(manager.listFiles()));
		assertArrayEquals(new String[] { "a.txt_copy" }, names(manager.listFiles("/sub")));
		// The content "a.txt" is what files() wrote into a.txt, so the bytes really travelled
		// through both operations.
		assertEquals("a.txt", Files.readString(new File(home, "sub/a.txt_copy").toPath()));
	}

	@Test
	public void failedCopiesThrow() throws Exception {
		files("a.txt");
		ftpLogin();
		// A failing download (missing source) and a failing upload (a path below a file) both
		// raise IOException instead of returning quietly.
		assertThrows(IOException.class, () -> manager.copy_file_to("missing.txt", OutputStream.nullOutputStream()));
		assertThrows(IOException.class, () -> manager.copy_file_from("a.txt/b.txt", new ByteArrayInputStream(new byte[1])));
	}

	@Test
	public void deleteRemovesAFolderWithItsContent() throws Exception {
		files("sub/deep/a.txt", "sub/b.txt", "c.txt");
		ftpLogin();
		// The folder goes with its nested subfolder and files.
		assertTrue(manager.delete("/sub"));
		assertFalse(new File(home, "sub").exists());
		assertArrayEquals(new String[] { "c.txt" }, names(manager.listFiles()));
	}

	@Test
	public void chrootedOnlyWhenTheLoginFolderIsTheRoot() throws Exception {
		files("sub/");
		assertTrue(ftpLogin().isChRooted());
		manager.close();
		// A non-root login folder is not chrooted, and the working directory starts there.
		assertFalse(login("ftp", TestServers.getPort(ftp), "/sub", TestServers.PASSWORD).isChRooted());
		assertEquals("/sub", manager.getWorkingDirectory().getPath());
	}

	@Test
	public void aWrongPasswordLeavesItDisconnected() {
		// A refused password yields a disconnected manager, not an exception.
		assertFalse(login("ftp", TestServers.getPort(ftp), "", "wrong").isConnected());
	}
}
