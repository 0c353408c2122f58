package com.calvetro.users;

import com.calvetro.commons.model.HostInfo;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.utils.PreferenceManager;

/**
 * Reads the user's connection settings, the platform preferences of PreferenceManager.QUALIFIER.
 */
public class UserManager implements IUsersService {

	public String get(String key, String def) {
		return PreferenceManager.getInstance().get(key, def);
	}

	@Override
	public UserLoginInfo getActiveLogin() {
		HostInfo hostInfo = new HostInfo(get("server_url", ""), get("scheme", "ftp"),
				Integer.parseInt(get("ftp_port", "21")), Integer.parseInt(get("ssh_port", "22")),
				get("user_home", ""));
		return new UserLoginInfo(hostInfo, get("user", ""), get("password", ""));
	}
}
