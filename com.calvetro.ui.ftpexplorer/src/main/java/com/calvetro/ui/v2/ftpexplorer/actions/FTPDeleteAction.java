/*
 * Deletes the files selected in an FTP viewer once the user confirms, skips parent and
 * current-directory entries, shows an error dialog for each failed delete, then refreshes the
 * listing; canExecute enables the action only while the manager is connected.
 */
package com.calvetro.ui.v2.ftpexplorer.actions;

import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IRemoteFile;
import com.calvetro.ui.v2.ftpexplorer.FTPViewerComponent;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;

public class FTPDeleteAction  {	

	public static final String TITLE = "New folder";

	@CanExecute
	public boolean canExecute(IFTPManager ftpManager) {
		return ftpManager.isConnected();
	}

	@Execute
	public void run(FTPViewerComponent ftpViewer) {

		// Cancelling returns before the selection is read, so nothing is deleted.
		if (!MessageDialog.openConfirm(ftpViewer.getShell(), "Delete files", "Continue deleting seleted files?"))
			return;

		IRemoteFile[] selection = ftpViewer.getSelectedFiles();
		if(selection == null || selection.length == 0)
			return;

		for (IRemoteFile file : selection) {

			// the parent and current directory entries are never deleted
			if (file.isParent() || file.isCWD())
				continue;

			String filePath = file.getPath();
			// A failed delete does not stop the loop; each failure gets its own dialog and the
			// remaining files are still tried.
			if(!ftpViewer.getFtpManager().delete(filePath)) {
				MessageDialog.openError(ftpViewer.getShell(), "FTP", "Failed deleting file " + file.getName());
			}
		
		}
		
		try {
			// The refresh runs after every delete attempt, even when some failed; any exception it
			// throws is only printed.
			ftpViewer.updateFTPList();
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

}
