package com.calvetro.testing;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

/**
 * Real servers on 127.0.0.1 for the tests: FTP (Apache FtpServer) and SSH with SFTP and command
 * execution (Apache SSHD), both serving one local folder to USER / PASSWORD.
 */
public class TestServers {

	public static final String USER = "tester";
	public static final String PASSWORD = "secret";

	/** An FTP server on the port (0 for any free one; see getPort) whose user's home is the folder. */
	public static FtpServer ftp(int port, File home) throws FtpException {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(port);
		serverFactory.addListener("default", listenerFactory.createListener());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.getAbsolutePath());
		user.setAuthorities(List.of(new WritePermission()));
		serverFactory.getUserManager().save(user);
		FtpServer server = serverFactory.createServer();
		server.start();
		return server;
	}

	public static int getPort(FtpServer server) {
		return ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
	}

	/** An SSH server on a free port: SFTP sees the folder as "/", commands run in the folder. */
	public static SshServer ssh(File home) throws IOException {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c",
				"cd '" + home.getAbsolutePath() + "' && " + command).createShell(channel));
		sshd.start();
		return sshd;
	}
}
