/*
 * An Eclipse e4 handler that is enabled only while the FTP manager reports a connection, and when
 * run passes the path of the first selected remote file to the transfer service for download.
 */
package com.calvetro.ui.v2.ftpexplorer.actions;

import com.calvetro.commons.IFileTransferService;
import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IRemoteFile;
import com.calvetro.ui.v2.ftpexplorer.FTPViewerComponent;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class FTPDownloadAction {
	public static final String TITLE = "Download";

	@CanExecute
	public boolean canExecute(IFTPManager ftpService) {
		return ftpService.isConnected();
	}

	@Execute
	public void run(FTPViewerComponent ftpViewer, IFileTransferService fileTransferService) {

		final IRemoteFile[] selectedFiles = ftpViewer.getSelectedFiles();
		if (selectedFiles == null) {
			return;
		}
		// Only the first selected entry is downloaded; a null or empty selection does nothing.
		if (selectedFiles.length > 0) {
			IRemoteFile remoteFile = selectedFiles[0];
			// Parent-directory and current-directory entries are skipped.
			if (remoteFile.isParent() || remoteFile.isCWD()) {
				return;
			}
			String source = remoteFile.getPath();
			fileTransferService.downloadFilesFrom(source);
		}
	}
}
