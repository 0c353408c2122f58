/*
 * Turns the FTP client's current working directory into table rows for a JFace viewer: a ".." row
 * first, then the listing, with folders ahead of files. Names are ordered by a collator or, when
 * either name holds a digit, by AlphanumComparator. Both browsers install it with themselves as
 * IFTPBrowser. Its FTPError type carries the message row that FTPExplorer2LabelProvider draws with
 * an error icon.
 */
package com.calvetro.ui.ftpexplorer;

import com.calvetro.commons.viewers.IFTPBrowser;
import com.calvetro.utils.AlphanumComparator;

import java.io.IOException;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Supplies the rows of an FTP table viewer. An FTPError input becomes a single message row. Any
 * other input is ignored: every call lists the client's current working directory again.
 */
class FTPExplorer2ContentProvider implements IStructuredContentProvider {

  /**
   * Message row shown in place of a listing; the label provider checks for this type before
   * casting elements to FTPFile.
   */
  public static class FTPError {
    String msg;

    public FTPError(String msg) {
      this.msg = msg;
    }

    public String getMsg() {
      return msg;
    }
  }

  /**
   * Shared error row that both browsers set as input whenever no connection could be made.
   */
  static FTPError NO_FTP_ERROR = new FTPError(
      "Remote host is not configured or unavalilable.\n Please, go to \"Preferences > Pipeline connection settings\"");

  private IFTPBrowser ftpExplorer;
  private FTPClient ftpClient;

  public FTPExplorer2ContentProvider(FTPClient ftpClient) {
    this.ftpClient = ftpClient;
  }

  /**
   * The client is read once here, so a browser that later replaces its client must install a new
   * provider, as updateFTPList does.
   */
  public FTPExplorer2ContentProvider(IFTPBrowser ftpExplorer) {
    this.ftpExplorer = ftpExplorer;
    this.ftpClient = ftpExplorer.getFtpClient();
  }

  @Override
  public Object[] getElements(Object inputElement) {
    // If there is no connection show the error message
    if (inputElement instanceof FTPError) {
      return new FTPError[] {(FTPError) inputElement};
    }

    // Synthetic parent entry; double-clicking it in a browser passes ".." to
    // changeWorkingDirectory.
    FTPFile parent = new FTPFile();
    parent.setName("..");
    parent.setType(FTPFile.DIRECTORY_TYPE);

    FTPFile current = new FTPFile();
    current.setName(".");
    current.setType(FTPFile.DIRECTORY_TYPE);

    try {
      // Fall back to the root directory when the working directory is unknown
      if (ftpClient.printWorkingDirectory() == null) {
        System.err.println("PWD es null en: FTPExplorer2ContentProvider");
        ftpClient.changeWorkingDirectory("/");
      }

      FTPFile[] listFiles = ftpClient.listFiles();

      // PRIMARY strength makes the collator ignore case and accent differences, so "readme" and
      // "README" compare equal.
      Collator col = Collator.getInstance();
      col.setStrength(Collator.PRIMARY);
      AlphanumComparator alphanumComparator = new AlphanumComparator();

      Arrays.sort(listFiles, new Comparator<FTPFile>() {
        public int compare(FTPFile o1, FTPFile o2) {

          if (FTPExplorer2.isDirectory(o1) && !FTPExplorer2.isDirectory(o2)) {
            return -1;
          } else if (!FTPExplorer2.isDirectory(o1) && FTPExplorer2.isDirectory(o2)) {
            return 1;
          } else if (hasNumbers(o1.getName()) || hasNumbers(o2.getName())) {
            return alphanumComparator.compare(o1.getName().toUpperCase(), o2.getName().toUpperCase());
          } else {
            return col.compare(o1.getName(), o2.getName());
          }

        }

      });

      // The result is one longer than the listing: index 0 holds "..", and listing entry i moves
      // to i + 1, so an empty folder still shows the ".." row.
      int indexOffset = 1;
      FTPFile[] arrayFiles = new FTPFile[listFiles.length + indexOffset];
      arrayFiles[0] = parent;


      for (int i = 0; i < listFiles.length; i++) {
        arrayFiles[i + indexOffset] = listFiles[i];
      }

      return arrayFiles;
    } catch (IOException e) {
      e.printStackTrace();
      return new FTPFile[0];
    }
  }

  @Override
  public void dispose() {}

  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

  /**
   * True when any character is an ASCII digit 0 to 9; an empty name gives false.
   */
  private boolean hasNumbers(String text) {
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
        return true;
      }
    }

    return false;
  }

}
