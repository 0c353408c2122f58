/*
 * Embeddable table browser over the remote host's FTP folders, sharing FTPExplorer2ContentProvider
 * and FTPExplorer2LabelProvider with the select dialog. createControl probes the host, connects
 * and builds a multi-selection table with double-click navigation. It also lets the selected paths
 * be dragged as text. Every access to the connection goes through getFtpClient, which pings the
 * server and reconnects from activeLogin when the ping fails, so a dropped or never-made
 * connection is retried on each use. activeLogin comes from ACTIVE_LOGIN injection or from
 * IUsersService during the availability check.
 */
package com.calvetro.ui.ftpexplorer;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.commons.model.UserLoginInfo;
import com.calvetro.commons.viewers.IFTPBrowser;
import com.calvetro.users.IUsersService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;

@Creatable
public class FTPViewerComposite implements IFTPBrowser {

  private TableViewer ftpViewer;
  private IStructuredSelection copyItems;
  @Inject
  IUsersService userService;

  public FTPViewerComposite() {}

  /**
   * Must run after injection, because serverIsAvailable reads the active login from userService.
   */
  public void createControl(Composite parent, int style) {
    // Connect only when the remote host answers
    try {
      if (serverIsAvailable()) {
        setConnectionSettings();
      }
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
    }

    ftpViewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    ftpViewer.setContentProvider(new FTPExplorer2ContentProvider(this));
    ftpViewer.setLabelProvider(new FTPExplorer2LabelProvider());
    // input
    if (getFtpClient() == null) {
      ftpViewer.setInput(FTPExplorer2ContentProvider.NO_FTP_ERROR);
    } else {
      try {
        updateFTPList();
      } catch (Exception e) {
        e.printStackTrace(System.err);
        ftpViewer.setInput(FTPExplorer2ContentProvider.NO_FTP_ERROR);
      }
    }

    // start drag
    addDragCapability();

    hookDoubleClickCommand();
  }

  /**
   * Runs on injection and whenever ACTIVE_LOGIN changes. Before createControl the viewer is null,
   * so only the connection is prepared.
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
  UserLoginInfo activeLogin;

  /**
   * Replaces any existing connection. A null login, or an empty host, user or password, leaves
   * ftpClient null. Failures are printed and rethrown wrapped in a checked Exception.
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
      ftpClient.setConnectTimeout(100000);
      ftpClient.enterLocalPassiveMode();
      return;

    } catch (Exception ex) {
      ex.printStackTrace();
      throw new Exception("Cannot establish FTP connection", ex);
    }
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
          // Real folders are entered by name relative to the working directory, links by their
          // target; each getFtpClient call here may reconnect first.
          if (FTPExplorer2.isDirectory(ftpFile)) {
            if (ftpFile.getType() == FTPFile.DIRECTORY_TYPE) {
              getFtpClient().changeWorkingDirectory(ftpFile.getName());
              updateFTPList();
            } else {
              getFtpClient().changeWorkingDirectory(ftpFile.getLink());
              updateFTPList();
            }
          }
        } catch (Exception e) {
          e.printStackTrace(System.err);
        }
      }
    });
  }

  private void addDragCapability() {
    // Dragging offers copy, move and link, always carrying plain text.
    int operations = DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK;
    Transfer[] transfers = new Transfer[] {TextTransfer.getInstance()};

    DragSource source = new DragSource(ftpViewer.getTable(), operations);
    source.setTransfer(transfers);
    source.addDragListener(new DragSourceListener() {

      @Override
      public void dragStart(DragSourceEvent event) {}

      @Override
      public void dragSetData(DragSourceEvent event) {

        // Get the list of user selected files
        IStructuredSelection selection = (IStructuredSelection) ftpViewer.getSelection();
        Iterator<FTPFile> it = selection.iterator();

        // Initialize remote file names
        String[] ftpFiles = new String[selection.size()];
        String ftpRoot = "ftp:";
        StringBuilder sbuilder = new StringBuilder();
        try {
          ftpRoot += getFtpClient().printWorkingDirectory() + "/";
        } catch (Exception e) {
          // Without the folder (or a client) the paths would be wrong, so nothing is dragged
          e.printStackTrace(System.err);
          event.doit = false;
          return;
        }

        // Starts data assignation to drag and drop object
        int counter = 0;
        while (it.hasNext()) {
          ftpFiles[counter++] = (ftpRoot + it.next().getName()).replaceAll("/{2,}", "/");
          sbuilder.append(ftpFiles[counter - 1] + "|");
        }
        /*
         * Only provide the data if the requested type is currently supported.
         */
        if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
          event.data = sbuilder.toString();
        } else {
          System.err.println("Not supported");
          System.err.println("Data type is: " + event.dataType);
        }
      }

      @Override
      public void dragFinished(DragSourceEvent event) {}

    });

  }

  /**
   * Same refresh as in the select dialog, but each getFtpClient call pings the server and may
   * reconnect. One update therefore costs up to four NOOP round trips besides the listing.
   */
  public void updateFTPList() throws IOException {
    if (ftpViewer == null || ftpViewer.getTable().isDisposed()) {
      return;
    }

    if (getFtpClient() == null) {
      if (!ftpViewer.getTable().isDisposed()) {
        ftpViewer.setInput(null);
        
        ftpViewer.refresh();
      }
      return;
    }

    // Fall back to the root directory when the working directory is unknown
    if (getFtpClient().printWorkingDirectory() == null) {
      getFtpClient().changeWorkingDirectory("/");
    } else {
      // The new provider captures the client at construction, so a reconnect done by getFtpClient
      // is picked up.
      ftpViewer.setContentProvider(new FTPExplorer2ContentProvider(this));
    }

    FTPFile[] files = getFtpClient().listFiles();
    ftpViewer.setInput(files);
    ftpViewer.refresh();

  }

  public IStructuredSelection getSelectedFiles() {
    return null;
  }

  @Override
  public FTPClient getFtpClient() {

    // A NOOP checks the link. When it fails, or when ftpClient is null and the call throws, the
    // client is dropped and rebuilt from activeLogin. The result is null if reconnecting fails.
    try {
      ftpClient.sendNoOp();
    } catch (Exception e) {
      ftpClient = null;
      try {
        setConnectionSettings();
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }
    return ftpClient;
  }

  private void setFtpClient(FTPClient ftpClient) {
    this.ftpClient = ftpClient;
  }

  /**
   * First refreshes activeLogin from userService, overriding any injected value, then probes the
   * host over HTTP with five-second connect and read timeouts. A blank URL or an I/O failure gives
   * false; a malformed URL throws unchecked.
   */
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

}
