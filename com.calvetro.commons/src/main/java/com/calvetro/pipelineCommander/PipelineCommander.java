package com.calvetro.pipelineCommander;

import com.calvetro.users.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * Runs a prepared command on the pipeline host over SSH (the SSH port of the active login) and
 * writes what the command prints to the caller's Writer.
 */
public class PipelineCommander {

	private static final int TIMEOUT = 10000;

	private final String host;
	private final UserManager userManager;

	private String user;
	private String password;
	private String command;
	private boolean firstFlag;
	private String email;
	private boolean secondFlag;

	public PipelineCommander(String host, UserManager userManager) {
		this.host = host;
		this.userManager = userManager;
	}

	/**
	 * Keeps the request; the two flags and the email are kept with it as given.
	 */
	public void prepareCommandRequest(String user, String password, String command, boolean firstFlag,
			String email, boolean secondFlag) {
		this.user = user;
		this.password = password;
		this.command = command;
		this.firstFlag = firstFlag;
		this.email = email;
		this.secondFlag = secondFlag;
	}

	/**
	 * Runs the prepared command and waits for it. A failed login or a command ending with a
	 * non-zero exit status throws.
	 */
	public void postPipelineRequest(Writer output) throws JSchException, IOException, InterruptedException {
		if (command == null) {
			throw new IOException("No command prepared");
		}
		int port = userManager.getActiveLogin().getHostInfo().getSshPort();
		Session session = new JSch().getSession(user, host, port);
		session.setPassword(password);
		session.setConfig("StrictHostKeyChecking", "no");
		session.connect(TIMEOUT);
		try {
			ChannelExec channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand(command);
			channel.setErrStream(System.err, true);
			// No input: a command that asks (unzip before replacing a file) reads end of input
			// instead of waiting for ever.
			channel.setInputStream(InputStream.nullInputStream());
			InputStream in = channel.getInputStream();
			channel.connect(TIMEOUT);
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			char[] buffer = new char[4096];
			for (int n; (n = reader.read(buffer)) != -1;) {
				output.write(buffer, 0, n);
			}
			output.flush();
			while (!channel.isClosed()) {
				Thread.sleep(50);
			}
			if (channel.getExitStatus() != 0) {
				throw new IOException("'" + command + "' failed with exit status " + channel.getExitStatus());
			}
		} finally {
			session.disconnect();
		}
	}
}
