/*
 * Modal dialog for picking one folder on the remote host over FTP. createDialogArea checks with an
 * HTTP request that the host answers, then connects with the credentials in activeLogin. It fills
 * a single-selection table through FTPExplorer2ContentProvider, which reads the connection back
 * through getFtpClient. Double-clicking a folder changes the server's working directory and
 * reloads the list, okPressed stores the chosen path in selectedFile, and close disconnects.
 * setActiveLogin can be injected before or after the table exists, so the listing steps tolerate a
 * missing viewer or client.
 */
package com.calvetro.ui.ftpexplorer;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.commons.viewers.IFTPBrowser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FTPSelectDialog extends TitleAreaDialog implements IFTPBrowser {
  /**
   * Path chosen with OK: a selected folder's path has no trailing slash, while the working
   * directory chosen as a whole keeps one. It stays null until OK succeeds.
   */
  String selectedFile = null;
  public String getSelectedFile() {
	return selectedFile;
}

private TableViewer ftpViewer;

  private IStructuredSelection copyItems;

  UserLoginInfo activeLogin;

  public FTPSelectDialog() {
    super(null);
  }

  public FTPSelectDialog(Shell parentShell) {
    super(parentShell);
    setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
  }

  /**
   * Run by the dependency-injection container after construction, making the active shell the
   * parent of the modal dialog.
   */
  @PostConstruct
  public void setInit(@Named(IServiceConstants.ACTIVE_SHELL) Shell activeShell) {
    setParentShell(activeShell);
    setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
  }


  @Override
  public void create() {
    super.create();
    setTitle("Select Remote File/Folder");
    setMessage("Select Folder from Remote Host");
  }

  @Override
  protected Control createDialogArea(Composite parent) {

    Composite composite = (Composite) super.createDialogArea(parent);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.heightHint = 350;
    gd.widthHint = 150;
    composite.setLayoutData(gd);

    // Connect only when the remote host answers
    try {
      if (serverIsAvailable()) {
        setConnectionSettings();
      }
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
    }

    ftpViewer = new TableViewer(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    ftpViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));


    // The provider reads its client from this dialog at construction, so it must be created after
    // the connection attempt above.
    ftpViewer.setContentProvider(new FTPExplorer2ContentProvider(this));
    ftpViewer.setLabelProvider(new FTPExplorer2LabelProvider());

    if (ftpClient == null) {
      ftpViewer.setInput(FTPExplorer2ContentProvider.NO_FTP_ERROR);
    } else {
      try {
        updateFTPList();
      } catch (Exception e) {
        e.printStackTrace(System.err);
        ftpViewer.setInput(FTPExplorer2ContentProvider.NO_FTP_ERROR);
      }
    }

    hookDoubleClickCommand();

    return composite;
  }


  /**
   * Closing ends the dialog's FTP connection.
   */
  @Override
  public boolean close() {
    try {
      if (ftpClient != null) {
        ftpClient.disconnect();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return super.close();
  }

  @Override
  protected void okPressed() {
    setErrorMessage(null);
    IStructuredSelection selection = (IStructuredSelection) ftpViewer.getSelection();
    // The error row shown without a connection counts as no selection.
    FTPFile ftpFile = selection.getFirstElement() instanceof FTPFile ? (FTPFile) selection.getFirstElement() : null;
    // With no selection, the working directory itself is chosen: "/data" becomes "/data/", and
    // root "//" collapses to "/". Without a connection the dialog stays open with an error.
    if (ftpFile == null) {
    	try {
    		String ftpRoot = ftpClient.printWorkingDirectory() + "/";
    		selectedFile = ftpRoot.replaceAll("/{2,}", "/");
    		super.okPressed();
    	} catch (Exception e) {
    		e.printStackTrace();
    		setErrorMessage("Please select a folder");
    	} 
    	return;
    }
    // Choosing the "." row leaves the dialog open without any message.
    if (ftpFile.getName().equals(".")) {
    	return;
    }
    try {
      if (FTPExplorer2.isDirectory(ftpFile)) {
        if (ftpFile.getType() == FTPFile.DIRECTORY_TYPE) {
        	// The folder path is the working directory plus the name, with runs of slashes
        	// collapsed: in "/data", picking "runs" gives "/data/runs", and at the root "//runs"
        	// becomes "/runs".
        	String ftpRoot = ftpClient.printWorkingDirectory() + "/";
        	selectedFile = ftpRoot + ftpFile.getName();
        	selectedFile = selectedFile.replaceAll("/{2,}", "/");
        	super.okPressed();
        } else {
        	setErrorMessage("Please select a folder");
        }        
      } else {
    	  setErrorMessage("Please select a folder");        
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
      setErrorMessage("Please select a folder");
    }

  }

  /**
   * Runs on injection and again whenever ACTIVE_LOGIN changes. Before createDialogArea the viewer
   * is null, so only the connection is set up and updateFTPList returns at once.
   */
  @Inject
  public void setActiveLogin(
      @Optional @Named("ACTIVE_LOGIN") UserLoginInfo activeLogin) {
    this.activeLogin = activeLogin;
    try {
      setConnectionSettings();
      updateFTPList();
    } catch (Exception e) {
      e.printStackTrace();
      if (ftpViewer != null) {
        ftpViewer.setInput(FTPExplorer2ContentProvider.NO_FTP_ERROR);
      }
    }
  }

  // FTP shared resources
  private String host;
  private String user;
  private String password;
  private FTPClient ftpClient;

  /**
   * Always drops the existing connection first. A null login, or an empty host, user or password,
   * leaves ftpClient null, which callers render as the error row. Any failure, including a null
   * field, is printed and rethrown wrapped in a checked Exception.
   */
  public void setConnectionSettings() throws Exception {
    try {
      if (ftpClient != null) {
        ftpClient.disconnect();
        ftpClient = null;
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
      ftpClient.enterLocalPassiveMode();
      return;

    } catch (Exception ex) {
      ex.printStackTrace();
      throw new Exception("Cannot establish FTP connection", ex);
    }
  }

  /**
   * Reloads the table for the current working directory. It does nothing before the viewer exists
   * or after its table is disposed, and it clears the table when there is no client.
   */
  public void updateFTPList() throws IOException {
    if (ftpViewer == null || ftpViewer.getTable().isDisposed()) {
      return;
    }
    if (ftpClient == null) {
      if (!ftpViewer.getTable().isDisposed()) {
        ftpViewer.setInput(null);
        ftpViewer.refresh();
      }
      return;
    }
    // Fall back to the root directory when the working directory is unknown
    if (ftpClient.printWorkingDirectory() == null) {
      ftpClient.changeWorkingDirectory("/");
    } else {
      // A fresh provider picks up the current client, which setConnectionSettings may have
      // replaced. The files passed as input only trigger the refresh, since the provider lists the
      // directory itself.
      ftpViewer.setContentProvider(new FTPExplorer2ContentProvider(this));
    }

    FTPFile[] files = ftpClient.listFiles();
    ftpViewer.setInput(files);
    ftpViewer.refresh();

  }

  public IStructuredSelection getSelectedFiles() {
    return (IStructuredSelection) ftpViewer.getSelection();
  }

  @Override
  public FTPClient getFtpClient() {
    return ftpClient;
  }

  /**
   * Reachability probe: any host that accepts an HTTP connect within five seconds counts as
   * available, and the response status is never read. A missing login, a blank URL or an I/O
   * failure gives false; a malformed URL escapes as an unchecked exception.
   */
  private boolean serverIsAvailable() {

    try {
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

      URL url = new URL(remoteHost);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(5000);
      conn.connect();
      conn.disconnect();
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  private void hookDoubleClickCommand() {
    ftpViewer.addDoubleClickListener(new IDoubleClickListener() {
      public void doubleClick(DoubleClickEvent event) {
        IStructuredSelection selection = (IStructuredSelection) ftpViewer.getSelection();
        // The error row shown without a connection is no folder.
        if (!(selection.getFirstElement() instanceof FTPFile)) {
          return;
        }
        FTPFile ftpFile = (FTPFile) selection.getFirstElement();

        if (ftpFile.getName().equals(".")) {
          return;
        }

        try {
          if (FTPExplorer2.isDirectory(ftpFile)) {
            // Real folders are entered by name, relative to the working directory; links are
            // entered by their target path. Plain files are ignored.
            if (ftpFile.getType() == FTPFile.DIRECTORY_TYPE) {
              ftpClient.changeWorkingDirectory(ftpFile.getName());
              updateFTPList();
            } else {
              ftpClient.changeWorkingDirectory(ftpFile.getLink());
              updateFTPList();
            }
          }
        } catch (Exception e) {
          // Any navigation failure rebuilds the connection from activeLogin; the table is not
          // reloaded here, so the old rows stay until the next update.
          try {
            setConnectionSettings();
            System.out.println("Restablishing connection");
          } catch (Exception ex) {
            System.err.println(ex.getMessage());
          }
        }
      }
    });
  }

}
