package com.calvetro.assembly;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvetro.testing.TestServers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the assembled program as its users do, with connection settings pointing at an FTP
 * server on 127.0.0.1:21 (the explorer's fixed port).
 */
public class StartIT {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void windowOpensWithTheExplorerLoggedInFromTheSettings() throws Exception {
		File home = folder.newFolder("home");
		Files.writeString(new File(home, "hello.txt").toPath(), "hello");
		File settings = folder.newFile("calvetro.ini");
		Files.writeString(settings.toPath(), "com.calvetro.commons/server_url=127.0.0.1\n"
				+ "com.calvetro.commons/user=" + TestServers.USER + "\n"
				+ "com.calvetro.commons/password=" + TestServers.PASSWORD + "\n");
		FtpServer server = TestServers.ftp(21, home);
		File app = new File(System.getProperty("app.dir"));
		Process process = new ProcessBuilder(new File(app, "run.sh").getPath(), "-pluginCustomization",
				settings.getPath()).redirectErrorStream(true).start();
		StringBuffer log = new StringBuffer();
		int logins;
		Thread reader = new Thread(() -> copy(process.getInputStream(), log));
		reader.start();
		try {
			for (int i = 0; i < 60 && !(log.indexOf("FTPExplorer2") >= 0 && logins(server) >= 2); i++) {
				Thread.sleep(1000);
			}
			Thread.sleep(3000);
		} finally {
			logins = logins(server);
			process.destroy();
			process.waitFor();
			server.stop();
		}
		reader.join();
		assertTrue(log.toString(), log.indexOf("FTPExplorer2") >= 0 && log.indexOf("Login Correct") >= 0);
		// the FTP service and the explorer part each logged in
		assertTrue(log.toString(), logins >= 2);
		assertFalse(log.toString(), log.indexOf("!ENTRY") >= 0 || log.indexOf("Exception") >= 0);
	}

	private static int logins(FtpServer server) {
		return ((DefaultFtpServer) server).getServerContext().getFtpStatistics().getTotalLoginNumber();
	}

	private static void copy(InputStream in, StringBuffer log) {
		try {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				log.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			log.append(e);
		}
	}
}
