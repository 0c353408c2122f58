package com.calvetro.commons.model;

/**
 * Where the remote host of a login is reached: server name, scheme (ftp, ftps or sftp), the FTP and
 * SSH ports and the user's home folder on the server (empty for the login folder).
 */
public class HostInfo {

	private final String serverURL;
	private final String scheme;
	private final int ftpPort;
	private final int sshPort;
	private final String userHomePath;

	public HostInfo(String serverURL, String scheme, int ftpPort, int sshPort, String userHomePath) {
		this.serverURL = serverURL;
		this.scheme = scheme;
		this.ftpPort = ftpPort;
		this.sshPort = sshPort;
		this.userHomePath = userHomePath;
	}

	public String getServerURL() {
		return serverURL;
	}

	public String getScheme() {
		return scheme;
	}

	public int getFtpPort() {
		return ftpPort;
	}

	public int getSshPort() {
		return sshPort;
	}

	public String getUserHomePath() {
		return userHomePath;
	}
}
