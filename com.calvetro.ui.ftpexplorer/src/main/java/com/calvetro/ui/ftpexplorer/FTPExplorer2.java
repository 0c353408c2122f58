/*
 * An Eclipse 4 part that browses a remote FTP server in a multi-select table through one FTPClient
 * built from the active login. createPartControl registers the part in the application context and
 * connects if the host answers over HTTP. It then builds the viewer, drag and drop, context menu,
 * toolbar and double-click navigation, and starts a NOOP timer. Navigation, drops and selectPath
 * all move the shared client's working directory and then call updateFTPList, which lists that
 * directory and sets the array as the viewer input. When the injected login changes,
 * setConnectionSettings drops the old client and builds a new one.
 */
package com.calvetro.ui.ftpexplorer;

import com.calvetro.commons.FileTransferService;
import com.calvetro.commons.IGPROApp;
import com.calvetro.commons.model.FTPManager;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.commons.viewers.IFTPBrowser;
import com.calvetro.ui.ftpexplorer.actions.FtpCompressAction;
import com.calvetro.ui.ftpexplorer.actions.FtpDeleteAction;
import com.calvetro.ui.ftpexplorer.actions.FtpNewFolderAction;
import com.calvetro.ui.ftpexplorer.actions.FtpRefreshAction;
import com.calvetro.ui.ftpexplorer.actions.FtpRenameAction;
import com.calvetro.ui.ftpexplorer.actions.FtpUncompressAction;
import com.calvetro.users.IUsersService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectMenuItem;
import org.eclipse.e4.ui.model.application.ui.menu.MDirectToolItem;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuSeparator;
import org.eclipse.e4.ui.model.application.ui.menu.MPopupMenu;
import org.eclipse.e4.ui.model.application.ui.menu.MToolBar;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

public class FTPExplorer2 implements IFTPBrowser {

	public static final String ID = "com.calvetro.ui.ftpexplorer.FTPExplorer";
	public static String BUNDLE_ID = "com.calvetro.ui.ftpexplorer";
	public static String CURRENT_DIR_INDICATOR = "Current Folder";
	private static final boolean DEBUG = false;

	private TableViewer ftpViewer;
	private IStructuredSelection copyItems;

	/**
	 * Overwritten by both setConnectionSettings and getFTPConnection, so they always hold the
	 * credentials of the last connection attempt.
	 */
	private String host;
	private String user;
	private String password;

	/**
	 * Null before the first connection, after a failed one, and when the login is missing or
	 * incomplete; updateFTPList, activateEditor and keepConnectionAlive check for null before use.
	 */
	private FTPClient ftpClient;

	@Inject
	private MPart part;

	@Inject
	@Named(IServiceConstants.ACTIVE_SHELL)
	private Shell activeShell;

	@Inject
	FileTransferService fileTransferService;

	@Optional
	@Inject
	IStatusLineManager statusLine;

	UserLoginInfo activeLogin;
	@Inject
	IUsersService userService;

	/**
	 * Re-run by injection whenever the ACTIVE_LOGIN context value changes, including to null; with
	 * a null login the client ends up null and updateFTPList clears the viewer input.
	 */
	@Inject
	public void setActiveLogin(@Optional @Named("ACTIVE_LOGIN") UserLoginInfo activeLogin) {
		this.activeLogin = activeLogin;
		try {
			setConnectionSettings();
			updateFTPList();
		} catch (Exception e) {
			e.printStackTrace();
			// the viewer does not exist yet when injected before createPartControl
			if (ftpViewer != null) {
				ftpViewer.setInput(FTPExplorer2ContentProvider.NO_FTP_ERROR);
			}
		}
	}

	public Shell getShell() {
		return activeShell;
	}

	public MPart getMPart() {
		return part;
	}

	private boolean serverIsAvailable() {
		try {

			activeLogin = userService.getActiveLogin();
			if (activeLogin == null) {
				return false;
			}

			String remoteHost = activeLogin.getHostInfo().getServerURL();
			if (remoteHost == null || remoteHost.trim().isEmpty()) {
				return false;
			}
			if (!remoteHost.startsWith("http://")) {
				remoteHost = "http://" + remoteHost;
			}

			final URL url = new URL(remoteHost);
			final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.connect();
			conn.disconnect();
			return true;
		} catch (final MalformedURLException e) {
			throw new RuntimeException(e);
		} catch (final IOException e) {
			return false;
		}
	}

	public FTPExplorer2() {
		System.out.println("FTPExplorer2");
	}

	@PostConstruct
	public void createPartControl(Composite parent, EMenuService menuService, final MApplication app) {

		// Registering this object under both class keys lets actions and other parts find the
		// browser in the application context.
		app.getContext().set(FTPExplorer2.class, this);
		app.getContext().set(IFTPBrowser.class, this);

		try {
			// The connection is attempted only if the HTTP probe succeeds; any failure, including
			// the RuntimeException for a malformed URL, is only printed and leaves ftpClient null.
			if (serverIsAvailable()) {
				setConnectionSettings();
			}
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}

		ftpViewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		ftpViewer.setContentProvider(new FTPExplorer2ContentProvider(this));
		ftpViewer.setLabelProvider(new FTPExplorer2LabelProvider());

		// Without a client the viewer shows the NO_FTP_ERROR placeholder instead of a listing.
		if (ftpClient == null) {
			ftpViewer.setInput(FTPExplorer2ContentProvider.NO_FTP_ERROR);
		} else
			try {
				updateFTPList();
			} catch (Exception ex) {
				ftpViewer.setInput(FTPExplorer2ContentProvider.NO_FTP_ERROR);
			}

		addDragCapability();
		addDropCapability();
		createContextMenu();
		// Binds the popup menu model built by createContextMenu to the table through the shared
		// CONTEXT_MENU_ID.
		menuService.registerContextMenu(ftpViewer.getControl(), CONTEXT_MENU_ID);

		hookDoubleClickCommand();
		try {
			createToolBar();
		} catch (Exception ex) {
		}

		// Must run after the connection step, since the timer starts only if a client exists at
		// this point.
		keepConnectionAlive();
		addPartListener();
	}

	/**
	 * Schedules a NOOP on the UI thread every 10 seconds. The task reschedules itself only after a
	 * successful reply, so one failed NOOP or thrown exception ends the keep-alive until this
	 * method is called again. Each run uses whatever client the field holds at that moment.
	 */
	public void keepConnectionAlive() {
		final int TIME = 10000;
		if (this.ftpClient != null) {
			// periodically send NOOP so the server does not drop the connection
			Runnable timer = new Runnable() {
				@Override
				public void run() {
					try {
						if (ftpClient.sendNoOp()) {
							getShell().getDisplay().timerExec(TIME, this);
						} else {
							System.err.println("NOOP failed");
						}
					} catch (Exception ex) {
					}
				}
			};
			getShell().getDisplay().timerExec(TIME, timer);
		}
	}

	/**
	 * Returns quietly before the viewer exists or after its table is disposed; without a client it
	 * clears the input instead of listing.
	 */
	public void updateFTPList() throws IOException {
		if (ftpViewer == null)
			return;

		if (ftpViewer.getTable().isDisposed())
			return;

		if (ftpClient == null) {
			if (!ftpViewer.getTable().isDisposed()) {
				ftpViewer.setInput(null);
				ftpViewer.refresh();
			}
			return;
		}
		String cwd = ftpClient.printWorkingDirectory();
		// With no reported working directory the client moves to root before listing; otherwise a
		// fresh content provider is installed before the new input is set.
		if (cwd == null) {
			ftpClient.changeWorkingDirectory("/");
		} else {
			ftpViewer.setContentProvider(new FTPExplorer2ContentProvider(this));
		}

		FTPFile[] files = ftpClient.listFiles();
		ftpViewer.setInput(files);
		ftpViewer.refresh();
	}

	/**
	 * Always disconnects and discards the current client first, so any early return or failure
	 * leaves ftpClient null. Returns without a client when there is no login or the host, user or
	 * password is empty. Any exception, including a null field in the login, is rethrown wrapped
	 * as "Cannot establish FTP connection".
	 */
	public void setConnectionSettings() throws Exception {
		try {
			if (this.ftpClient != null) {
				this.ftpClient.disconnect();
				this.ftpClient = null;
			}

			if (activeLogin == null) {
				ftpClient = null;
				return;
			}
			host = activeLogin.getHostInfo().getServerURL();
			user = activeLogin.getUserName();
			password = activeLogin.getPassword();
			if (host.isEmpty() || user.isEmpty() || password.isEmpty()) {
				ftpClient = null;
				return;
			}
			ftpClient = FTPManager.getClient(host, FTP.DEFAULT_PORT, user, password);
			ftpClient.setConnectTimeout(1000000000);
			// Passive mode makes the client open each data connection to the server, rather than
			// the server connecting back.
			ftpClient.enterLocalPassiveMode();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("Cannot establish FTP connection", ex);
		}
	}

	/**
	 * Replaces the part's toolbar with one holding a single Refresh item, whose handler class is
	 * given by its contribution URI; createPartControl ignores any exception thrown here.
	 */
	public void createToolBar() {
		MToolBar toolBar = MMenuFactory.INSTANCE.createToolBar();
		toolBar.setElementId(ID + ".toolbar");
		part.setToolbar(toolBar);

		MDirectToolItem toolItem = MMenuFactory.INSTANCE.createDirectToolItem();
		toolItem.setElementId(ID + ".toolbar.refresh");
		toolItem.setLabel(FtpRefreshAction.TITLE);
		toolItem.setContributionURI(IGPROApp.getClassURI(BUNDLE_ID, FtpRefreshAction.class));
		toolBar.getChildren().add(toolItem);
	}

	private void hookDoubleClickCommand() {
		ftpViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection selection = (IStructuredSelection) ftpViewer.getSelection();
				// The error row shown without a connection is no folder.
				if (!(selection.getFirstElement() instanceof FTPFile))
					return;
				FTPFile ftpFile = (FTPFile) selection.getFirstElement();
				// "." names the current directory, so opening it would only reload the same
				// listing.
				if (ftpFile.getName().equals(".")) {
					return;
				}
				try {
					// isDirectory accepts real directories and symbolic links ending in "/"; for a
					// link the client moves to the link target rather than to the entry's name.
					if (isDirectory(ftpFile)) {
						if (ftpFile.getType() == FTPFile.DIRECTORY_TYPE) {
							ftpClient.changeWorkingDirectory(ftpFile.getName());
							updateFTPList();
						} else {
							ftpClient.changeWorkingDirectory(ftpFile.getLink());
							updateFTPList();
						}
					}
				} catch (Exception ex) {
					try {
						setConnectionSettings();
						System.out.println("Restablishing connection");
					} catch (Exception exx) {
						System.err.println(exx.getMessage());
					}
				}
			}
		});
	}

	public void setFocus() {
	}

	private void addPartListener() {
	}

	/**
	 * Reconnects only when there is no client at all; an existing client is left as it is.
	 */
	public void activateEditor() {
		try {
			if (ftpClient == null) {
				setConnectionSettings();
				if (ftpClient != null) {
					updateFTPList();
				}
			}
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
	}

	private void closeEditor() throws IOException {
		if (ftpClient != null) {
			ftpClient.disconnect();
		}
	}

	public IStructuredSelection getSelectedFiles() {
		return (IStructuredSelection) ftpViewer.getSelection();
	}

	static String CONTEXT_MENU_ID = "ftpExplorer.context.menu";

	/**
	 * Adds the popup menu to the part under CONTEXT_MENU_ID, the id createPartControl registers on
	 * the table. Each item runs the action class named by its contribution URI, and the two
	 * separators split folder creation, file edits and compression.
	 */
	private void createContextMenu() {
		final MPopupMenu popupMenu = MMenuFactory.INSTANCE.createPopupMenu();
		popupMenu.setElementId(CONTEXT_MENU_ID);
		part.getMenus().add(popupMenu);

		MDirectMenuItem menuItem = MMenuFactory.INSTANCE.createDirectMenuItem();
		menuItem.setElementId(CONTEXT_MENU_ID + ".newfolder");
		menuItem.setLabel("New folder");
		menuItem.setContributionURI(IGPROApp.getClassURI(BUNDLE_ID,FtpNewFolderAction.class));
		popupMenu.getChildren().add(menuItem);

		MMenuSeparator menuItemSep = MMenuFactory.INSTANCE.createMenuSeparator();
		menuItemSep.setElementId("sep.file");
		popupMenu.getChildren().add(menuItemSep);

		menuItem = MMenuFactory.INSTANCE.createDirectMenuItem();
		menuItem.setElementId(CONTEXT_MENU_ID + ".rename");
		menuItem.setLabel("Rename file");
		menuItem.setContributionURI(IGPROApp.getClassURI(BUNDLE_ID,FtpRenameAction.class));
		popupMenu.getChildren().add(menuItem);

		menuItem = MMenuFactory.INSTANCE.createDirectMenuItem();
		menuItem.setElementId(CONTEXT_MENU_ID + ".delete");
		menuItem.setLabel("Delete file");
		menuItem.setContributionURI(IGPROApp.getClassURI(BUNDLE_ID,FtpDeleteAction.class));
		popupMenu.getChildren().add(menuItem);

		menuItemSep = MMenuFactory.INSTANCE.createMenuSeparator();
		menuItemSep.setElementId("sep.compress");
		popupMenu.getChildren().add(menuItemSep);

		menuItem = MMenuFactory.INSTANCE.createDirectMenuItem();
		menuItem.setElementId(CONTEXT_MENU_ID + ".compress");
		menuItem.setLabel("Compress file");
		menuItem.setContributionURI(IGPROApp.getClassURI(BUNDLE_ID,FtpCompressAction.class));
		popupMenu.getChildren().add(menuItem);

		menuItem = MMenuFactory.INSTANCE.createDirectMenuItem();
		menuItem.setElementId(CONTEXT_MENU_ID + ".uncompress");
		menuItem.setLabel("Uncompress file");
		menuItem.setContributionURI(IGPROApp.getClassURI(BUNDLE_ID,FtpUncompressAction.class));
		popupMenu.getChildren().add(menuItem);

	}

	public void disconnectClient() throws IOException {
		ftpClient.disconnect();
	}

	/**
	 * Offers the dragged rows only as text, built from the current working directory when the drop
	 * target asks for data.
	 */
	private void addDragCapability() {
		int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;
		Transfer[] transfers = new Transfer[] { TextTransfer.getInstance() };
		DragSource source = new DragSource(ftpViewer.getTable(), operations);
		source.setTransfer(transfers);
		source.addDragListener(new DragSourceListener() {
			public void dragStart(DragSourceEvent event) {
			}

			public void dragSetData(DragSourceEvent event) {
				IStructuredSelection selection = (IStructuredSelection) ftpViewer.getSelection();
				@SuppressWarnings("unchecked")
				Iterator<FTPFile> it = selection.iterator();
				String ftpFiles[] = new String[selection.size()];
				String ftpRoot = "ftp:";
				StringBuilder sbuilder = new StringBuilder();
				try {
					ftpRoot += ftpClient.printWorkingDirectory() + "/";
				} catch (Exception ex) {
					// without the folder (or a client) the paths would be wrong, so nothing is dragged
					event.doit = false;
					return;
				}
				int counter = 0;
				// dragged paths are sent as "ftp:<path>|" entries
				while (it.hasNext()) {
					ftpFiles[counter++] = (ftpRoot + it.next().getName()).replaceAll("/{2,}", "/");
					sbuilder.append(ftpFiles[counter - 1] + "|");
				}
				// For any other requested type, event.data is left unset.
				if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
					event.data = sbuilder.toString();
				}
			}

			public void dragFinished(DragSourceEvent event) {
			}
		});
	}

	/**
	 * Accepts only local file lists, whose event data is a String array of paths.
	 */
	private void addDropCapability() {
		int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;
		Transfer[] transfers = new Transfer[] { FileTransfer.getInstance() };
		DropTarget target = new DropTarget(ftpViewer.getTable(), operations);
		target.setTransfer(transfers);
		target.addDropListener(new DropTargetAdapter() {
			public void drop(DropTargetEvent event) {
				String dropFolder = null;
				// A drop on empty space targets the current directory, and is ignored at root or
				// when it is unknown. A drop on a row targets that row's folder in the current
				// directory. If the current directory cannot be read, nothing is uploaded.
				try {
					String cwd = getFtpClient().printWorkingDirectory();
					if (event.item == null) {
						if (cwd == null || "/".equals(cwd))
							return;
						dropFolder = cwd;
					} else {
						// The row's shown text is joined to the working directory and doubled
						// slashes are collapsed: cwd "/pub" and row "in" give "/pub/in", and cwd
						// "/" gives "//in", which becomes "/in".
						dropFolder = (cwd + "/" + ((TableItem) event.item).getText()).replaceAll("/{2,}", "/");
					}
				} catch (Exception ex) {
					MessageDialog.openError(getShell(), "FTP Upload", "FTP operation failed");
					return;
				}
				performDrop((String[]) event.data, dropFolder);
			}
		});

	}

	/**
	 * Moves the client to the drop folder, then passes the local paths and folder to the file
	 * transfer service, which returns a job. If the client cannot be reached, an error dialog is
	 * shown and no job is scheduled.
	 */
	public void performDrop(String[] dropFiles, String dropFolder) {

		try {
			getFtpClient().changeWorkingDirectory(dropFolder);
			Job uploadJob = fileTransferService.uploadFiles(dropFiles, dropFolder);
			uploadJob.addJobChangeListener(new IJobChangeListener() {

				public void sleeping(IJobChangeEvent event) {
				}

				public void scheduled(IJobChangeEvent event) {
				}

				public void running(IJobChangeEvent event) {
				}

				public void done(IJobChangeEvent event) {
					// done runs on the job's thread, so the reload is posted to the UI thread; a
					// failed or cancelled upload leaves the listing as it is.
					if (event.getResult().isOK()) {
						activeShell.getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								try {
									updateFTPList();
								} catch (final IOException ioe) {
									ioe.printStackTrace();
								}
							}
						});
					}
				}

				public void awake(IJobChangeEvent event) {
				}

				public void aboutToRun(IJobChangeEvent event) {
				}
			});
			// Marks the job as started by the user, so the platform shows its progress to the
			// user.
			uploadJob.setUser(true);
			uploadJob.schedule();

		} catch (final IOException ioex) {
			MessageDialog.openError(getShell(), "FTP Upload", "FTP operation failed");
		}
	}

	public IStructuredSelection getCopyItems() {
		return copyItems;
	}

	public void setCopyItems(IStructuredSelection copyItems) {
		this.copyItems = copyItems;
	}

	@Override
	public FTPClient getFtpClient() {
		return ftpClient;
	}

	/**
	 * Builds and returns a new client without replacing the ftpClient field, though host, user and
	 * password fields are overwritten. Returns null without a login or with an empty host, user or
	 * password.
	 */
	public FTPClient getFTPConnection() throws Exception {
		try {
			FTPClient ftpClient = null;

			if (activeLogin == null) {
				return null;
			}

			host = activeLogin.getHostInfo().getServerURL();
			user = activeLogin.getUserName();
			password = activeLogin.getPassword();
			if (host.isEmpty() || user.isEmpty() || password.isEmpty()) {
				return null;
			}
			ftpClient = FTPManager.getClient(host, FTP.DEFAULT_PORT, user, password);
			ftpClient.setConnectTimeout(1000000000);
			ftpClient.enterLocalPassiveMode();
			return ftpClient;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new Exception("Cannot establish FTP connection", ex);
		}
	}

	public TableViewer getFTPViewer() {
		return ftpViewer;
	}

	public void setFileViewer(TableViewer fileViewer) {
		this.ftpViewer = fileViewer;
	}

	/**
	 * Returns true only when the server then reports exactly the requested path, so asking for
	 * "/pub/" when the server answers "/pub" returns false and leaves the listing unchanged. On
	 * any exception it rebuilds the connection and returns false.
	 */
	public boolean selectPath(String path) {
		try {
			ftpClient.changeWorkingDirectory(path);
			String changePath = ftpClient.printWorkingDirectory();
			if (!path.equals(changePath)) {
				return false;
			}
			updateFTPList();
			return true;
		} catch (Exception e) {
			try {
				setConnectionSettings();
				System.out.println("Restablishing connection");
			} catch (Exception ex) {
				System.err.println(ex.getMessage());
			}
		}
		return false;
	}

	/**
	 * A symbolic link counts as a directory only when its target ends with "/": "data/" qualifies,
	 * "data" does not.
	 */
	public static boolean isDirectory(FTPFile file) {
		if (file.isDirectory()) {
			return true;
		}
		if (file.isSymbolicLink()) {
			String link = file.getLink();
			if (link != null && link.endsWith("/")) {
				return true;
			}
		}
		return false;
	}
}
