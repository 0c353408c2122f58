/*
 * Chooses the icon and text for each row that FTPExplorer2ContentProvider supplies. An FTPError
 * gets the error icon and its message. Any other entry gets an icon picked from its kind and file
 * extension, with its name as text. Listeners are neither stored nor notified, so labels change
 * only when the viewer refreshes.
 */
package com.calvetro.ui.ftpexplorer;

import static com.calvetro.commons.SharedImages.ACROBAT;
import static com.calvetro.commons.SharedImages.ARROWUP;
import static com.calvetro.commons.SharedImages.DEFAULT;
import static com.calvetro.commons.SharedImages.ERROR;
import static com.calvetro.commons.SharedImages.FILE;
import static com.calvetro.commons.SharedImages.FOLDER;
import static com.calvetro.commons.SharedImages.FOLDERLINK;
import static com.calvetro.commons.SharedImages.HTML;
import static com.calvetro.commons.SharedImages.PACKAGE;
import static com.calvetro.commons.SharedImages.TABLE;
import static com.calvetro.commons.SharedImages.WORD;
import static com.calvetro.ui.ftpexplorer.FTPExplorer2.CURRENT_DIR_INDICATOR;

import com.calvetro.ui.ftpexplorer.FTPExplorer2ContentProvider.FTPError;

import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Returns one icon and one label per row, the same for every column index. Elements must be
 * FTPError or FTPFile; anything else fails the cast.
 */
class FTPExplorer2LabelProvider implements ITableLabelProvider {

  public FTPExplorer2LabelProvider() {

  }


  @Override
  public Image getColumnImage(Object element, int columnIndex) {
    if (element instanceof FTPError) {
      return ERROR;
    }

    FTPFile ftpFile = (FTPFile) element;

    // Entries that FTPExplorer2.isDirectory accepts but whose type is not DIRECTORY_TYPE get the
    // link-folder icon. Among real directories, ".." gets the up arrow and "." gets no icon.
    if (FTPExplorer2.isDirectory(ftpFile)) {
      if (ftpFile.getType() == FTPFile.DIRECTORY_TYPE) {
        if (ftpFile.getName().equals("..")) {
          return ARROWUP;
        } else if (ftpFile.getName().equals(".")) {
          return null;
        } else {
          return FOLDER;
        }
      } else {
        return FOLDERLINK;
      }
    } else {
      String filename = ftpFile.getName();
      // Extensions are matched case-sensitively and the first matching branch wins: "run.tar.gz"
      // gets PACKAGE through ".gz", while "REPORT.PDF" falls through to DEFAULT.
      if (filename.endsWith(".html") || filename.endsWith(".htm")) {
        return HTML;
      } else if (filename.endsWith(".txt") || filename.endsWith(".fa") || filename.endsWith(".fasta")
          || filename.endsWith(".fastq") || filename.endsWith(".fq") || filename.endsWith(".xml")) {
        return FILE;
      } else if (filename.endsWith(".doc") || filename.endsWith(".docx") || filename.endsWith(".rtf")) {
        return WORD;
      } else if (filename.endsWith(".tgz") || filename.endsWith(".gz") || filename.endsWith(".zip")
          || filename.endsWith(".rar")) {
        return PACKAGE;
      } else if (filename.endsWith(".csv") || filename.endsWith(".xls") || filename.endsWith(".xlsx")) {
        return TABLE;
      } else if (filename.endsWith(".pdf")) {
        return ACROBAT;
      } else {
        return DEFAULT;
      }
    }
  }

  @Override
  public String getColumnText(Object element, int columnIndex) {
    if (element instanceof FTPError) {
      return ((FTPError) element).getMsg();
    }

    FTPFile ftpFile = (FTPFile) element;

    // The current-directory entry is labelled with CURRENT_DIR_INDICATOR instead of "."; every
    // other name, ".." included, is shown as it is.
    if (ftpFile.getName().equals(".")) {
      return CURRENT_DIR_INDICATOR;
    }

    return ftpFile.getName();

  }


  @Override
  public void addListener(ILabelProviderListener listener) {}

  @Override
  public void dispose() {}

  /**
   * Returning false means no property change of an element forces a relabel; only a viewer refresh
   * updates the labels.
   */
  @Override
  public boolean isLabelProperty(Object element, String property) {
    return false;
  }

  @Override
  public void removeListener(ILabelProviderListener listener) {}

}
