package com.calvetro.ui.ftpexplorer;

import com.calvetro.commons.FTPQueue;
import com.calvetro.commons.FileTransferService;
import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.model.HostInfo;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.ftpservice.internal.FTPManagerImpl;
import com.calvetro.testing.TestServers;
import com.calvetro.users.IUsersService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.ftpserver.FtpServer;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * The explorer part as the application makes it, outside the workbench: an FTP server on
 * 127.0.0.1:21 (the explorer's fixed port) serving a temporary folder, the login and services
 * that ServicesAddon provides in an e4 context, and FTPExplorer2 made by injection into a shell.
 */
public class ExplorerFixture extends ExternalResource {

	public final TemporaryFolder folder = new TemporaryFolder();
	public File home;
	public FtpServer server;
	public Display display;
	public Shell shell;
	public IEclipseContext context;
	public FTPExplorer2 explorer;

	@Override
	protected void before() throws Throwable {
		folder.create();
		home = folder.newFolder("home");
		server = TestServers.ftp(21, home);
		display = Display.getDefault();
		shell = new Shell(display);
		context = EclipseContextFactory.create();
		MApplication application = MApplicationFactory.INSTANCE.createApplication();
		application.setContext(context);
		UserLoginInfo login = new UserLoginInfo(new HostInfo("127.0.0.1", "ftp", 21, 22, ""), TestServers.USER,
				TestServers.PASSWORD);
		context.set(IUsersService.class, () -> login);
		context.set("ACTIVE_LOGIN", login);
		context.set(IFTPManager.class, ContextInjectionFactory.make(FTPManagerImpl.class, context));
		context.set(FTPQueue.class, ContextInjectionFactory.make(FTPQueue.class, context));
		context.set(FileTransferService.class, ContextInjectionFactory.make(FileTransferService.class, context));
		context.set(MApplication.class, application);
		context.set(MPart.class, MBasicFactory.INSTANCE.createPart());
		context.set(IServiceConstants.ACTIVE_SHELL, shell);
		context.set(Composite.class, shell);
		context.set(EMenuService.class, (parent, menuId) -> true);
	}

	/** Makes the part, as the workbench does when the window opens. */
	public FTPExplorer2 open() {
		explorer = ContextInjectionFactory.make(FTPExplorer2.class, context);
		return explorer;
	}

	/** The texts of the listed rows. */
	public List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (TableItem item : explorer.getFTPViewer().getTable().getItems()) {
			rows.add(item.getText());
		}
		return rows;
	}

	/** Runs an action class as the explorer's context menu runs it. */
	public void run(Class<?> action) {
		ContextInjectionFactory.invoke(ContextInjectionFactory.make(action, context), Execute.class, context);
	}

	/** Double-clicks the row with that text. */
	public void doubleClick(String row) {
		select(row);
		explorer.getFTPViewer().getTable().notifyListeners(SWT.DefaultSelection, new Event());
	}

	public void select(String... rows) {
		List<Object> elements = new ArrayList<>();
		for (TableItem item : explorer.getFTPViewer().getTable().getItems()) {
			if (List.of(rows).contains(item.getText())) {
				elements.add(item.getData());
			}
		}
		explorer.getFTPViewer().setSelection(new StructuredSelection(elements));
	}

	/**
	 * Answers the next dialog when it opens: types the text, if any, into its input field, hands the
	 * dialog to the check, then presses its default button.
	 */
	public void answer(String text, Consumer<Shell> check) {
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell dialog : display.getShells()) {
					if (dialog != shell && dialog.isVisible() && dialog.getDefaultButton() != null) {
						if (text != null) {
							find(dialog, Text.class, Text::getEditable).setText(text);
						}
						check.accept(dialog);
						dialog.getDefaultButton().notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	/** The first widget of that type, below the control, that passes the test. */
	public static <T extends Control> T find(Control control, Class<T> type, Predicate<T> test) {
		if (type.isInstance(control) && test.test(type.cast(control))) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	protected void after() {
		((FTPManagerImpl) context.get(IFTPManager.class)).close();
		shell.dispose();
		server.stop();
		context.dispose();
		folder.delete();
	}
}
