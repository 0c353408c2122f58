/*
 * Compresses the selected entry in the FTP explorer by running zip over the pipeline SSH service,
 * in the folder currently shown, and then reloads the listing. run reads the SSH settings from
 * UserManager and builds a quoted shell command from the first selected entry and the FTP client's
 * working directory. It hands that command to PipelineCommander and then refreshes the viewer.
 * canExecute enables the action only while an FTP client exists.
 */
package com.calvetro.ui.ftpexplorer.actions;

import com.calvetro.pipelineCommander.PipelineCommander;
import com.calvetro.ui.ftpexplorer.FTPExplorer2;
import com.calvetro.users.UserManager;

import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

public class FtpCompressAction {

	public static final String TITLE = "Compress file";
	
	@CanExecute
	public boolean canExecute(FTPExplorer2 ftpExplorer){
		if (ftpExplorer.getFtpClient() != null) return true; else return false;
	}

	@Execute
	public void run(UserManager userManager, final FTPExplorer2 ftpExplorer) {
		
		String sshUser = userManager.get("ssh_user", "");
		// Without an SSH user no remote command can be sent, so the action stops here with an
		// error.
		if (sshUser == null || sshUser.isEmpty()) {
			MessageDialog.openError(ftpExplorer.getShell(), TITLE, "Pipeline configuration data not found.\nPlease, go to Preferences->Pipeline connection settings first.");
			return;
		}
		
		IStructuredSelection selection = (IStructuredSelection) ftpExplorer.getFTPViewer().getSelection();
		if (selection == null)
			return;
		final FTPFile selectedFile = (FTPFile) selection.getFirstElement();
		try {
			// A folder is archived recursively, and the archive takes the folder's own name.
			String zipCommand = "zip -r "+shellQuote(selectedFile.getName()) + " " + shellQuote(selectedFile.getName());
			if (!selectedFile.isDirectory()) {
				// A plain file gets an archive beside it named after its base name: data.csv gives
				// zip 'data.zip' 'data.csv'.
				zipCommand = "zip "+shellQuote(FilenameUtils.getBaseName(selectedFile.getName())+".zip") + " " + shellQuote(selectedFile.getName());
			}
			// The command starts in the SSH login folder, the FTP root, so it first enters the folder shown.
			zipCommand = "cd " + shellQuote("." + ftpExplorer.getFtpClient().printWorkingDirectory()) + " && " + zipCommand;
			PipelineCommander pipelineCommander = new PipelineCommander(userManager.get("ssh_host", ""), userManager);
			Writer output = new OutputStreamWriter(System.out);
			
			pipelineCommander.prepareCommandRequest(userManager.get("ssh_user", ""), userManager.get("ssh_password", ""), zipCommand, true, userManager.get("email", ""), false);
			pipelineCommander.postPipelineRequest(output);
			ftpExplorer.updateFTPList();
			
		} catch (Exception e) {
			// Any failure, including one in the remote call, ends here with a generic warning and
			// skips the list refresh.
			MessageDialog.openWarning(ftpExplorer.getShell(), TITLE, "Failed compressing file");
		}

	}

	/**
	 * Wraps text in single quotes for a POSIX shell and closes and reopens the quotes around each
	 * embedded quote, so O'Brien becomes 'O'\''Brien' and stays one argument.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

}
