package com.calvetro.commons.model;

/**
 * The login the program works with; published in the application context as "ACTIVE_LOGIN".
 */
public class UserLoginInfo {

	private final HostInfo hostInfo;
	private final String userName;
	private final String password;

	public UserLoginInfo(HostInfo hostInfo, String userName, String password) {
		this.hostInfo = hostInfo;
		this.userName = userName;
		this.password = password;
	}

	public HostInfo getHostInfo() {
		return hostInfo;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
