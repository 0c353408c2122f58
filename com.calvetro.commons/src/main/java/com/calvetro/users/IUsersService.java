package com.calvetro.users;

import com.calvetro.commons.model.UserLoginInfo;

public interface IUsersService {

	UserLoginInfo getActiveLogin();
}
