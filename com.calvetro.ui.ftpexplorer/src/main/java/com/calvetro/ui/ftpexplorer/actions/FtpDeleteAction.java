/*
 * Deletes every selected entry in the FTP explorer after the user confirms, showing a cancellable
 * progress dialog. Entries are handled one by one in selection order. Directories go to
 * FTPManager.removeDirectory and everything else goes to FTPManager.deleteFile, each by its name
 * relative to the client's current folder. The listing is reloaded afterwards whether the run
 * finished, failed or was cancelled.
 */
package com.calvetro.ui.ftpexplorer.actions;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.ui.ftpexplorer.FTPExplorer2;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;

public class FtpDeleteAction {

	public static final String TITLE = "Delete file";
	
	@CanExecute
	public boolean canExecute(FTPExplorer2 ftpExplorer){
		if (ftpExplorer.getFtpClient() != null) return true; else return false;
	}

	@Execute
	public void run(final FTPExplorer2 ftpExplorer) {
		
		
		if (!MessageDialog.openConfirm(ftpExplorer.getShell(), "Delete files", "Continue deleting seleted files?")) {
			return;
		}
		
		IStructuredSelection selection = (IStructuredSelection) ftpExplorer.getFTPViewer().getSelection();
		if (selection == null)
			return;
		try {
			Iterator<FTPFile> it = selection.iterator();
			try {
				// fork=true runs the deletes off the UI thread, and cancelable=true shows a Cancel
				// button that is checked before each entry.
				new ProgressMonitorDialog(ftpExplorer.getShell()).run(true, true, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						// One work unit per selected entry. Cancel stops before the next entry.
						monitor.beginTask("Delete FTP files", selection.size());
						try {
							while (it.hasNext() && !monitor.isCanceled()) {
								FTPFile ftpFile = it.next();
								// Only entries typed as directories take the directory path; links
								// and unknown types are sent to deleteFile.
								if (ftpFile.getType() == FTPFile.DIRECTORY_TYPE) {
									try {
										FTPManager.removeDirectory(ftpExplorer.getFtpClient(), ftpFile.getName());
									} catch (IOException e2) {
										// The IOException is wrapped because the runnable may
										// throw only InvocationTargetException or
										// InterruptedException. The dialog rethrows it to the
										// catch below, so the loop ends at the first failure and
										// earlier deletions stay done.
										throw new InvocationTargetException(e2);
									}
								} else {
									try {
										FTPManager.deleteFile(ftpExplorer.getFtpClient(), ftpFile.getName());
									} catch (IOException e) {
										throw new InvocationTargetException(e);
									}
								}
								monitor.worked(1);
							}
						} finally {
							monitor.done();
						}
					}
				});
			} catch (InvocationTargetException e) {
				// handle exception
				e.printStackTrace();
				// The text shown is the message of the wrapped IOException.
				MessageDialog.openError(ftpExplorer.getShell(), "FTP", "Failed deleting file: " + e.getCause().getMessage());
			} catch (InterruptedException e) {
				// operation cancelled
			}
			ftpExplorer.updateFTPList();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
