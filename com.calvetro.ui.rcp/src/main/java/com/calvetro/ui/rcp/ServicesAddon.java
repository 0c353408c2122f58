package com.calvetro.ui.rcp;

import com.calvetro.commons.FTPQueue;
import com.calvetro.commons.FileTransferService;
import com.calvetro.commons.IFileTransferService;
import com.calvetro.commons.IGPROApp;
import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.ftpservice.internal.FTPManagerImpl;
import com.calvetro.ui.rcp.status.CStatusLineManager;
import com.calvetro.users.IUsersService;
import com.calvetro.users.UserManager;

import jakarta.annotation.PostConstruct;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.action.IStatusLineManager;

/**
 * Puts the program's services into the application context at start: the users service with the
 * active login from the user's settings, the FTP service, the transfer queue and service, the
 * application, and the status line managers.
 */
public class ServicesAddon {

	@PostConstruct
	public void init(IEclipseContext context) {
		UserManager userManager = new UserManager();
		context.set(UserManager.class, userManager);
		context.set(IUsersService.class, userManager);
		context.set("ACTIVE_LOGIN", userManager.getActiveLogin());
		context.set(IFTPManager.class, ContextInjectionFactory.make(FTPManagerImpl.class, context));

		FTPQueue queue = ContextInjectionFactory.make(FTPQueue.class, context);
		context.set(FTPQueue.class, queue);
		context.set(IFTPQueue.class, queue);
		FileTransferService fileTransferService = ContextInjectionFactory.make(FileTransferService.class, context);
		context.set(FileTransferService.class, fileTransferService);
		context.set(IFileTransferService.class, fileTransferService);
		context.set(IGPROApp.class, new IGPROApp() {
		});

		// Each part (and the status line region) gets its own manager, made in its context, so that its
		// messages become that part's selection and reach the region while the part is active.
		context.set(IStatusLineManager.class.getName(), new ContextFunction() {
			@Override
			public Object compute(IEclipseContext local, String contextKey) {
				return ContextInjectionFactory.make(CStatusLineManager.class, local);
			}
		});
	}
}
