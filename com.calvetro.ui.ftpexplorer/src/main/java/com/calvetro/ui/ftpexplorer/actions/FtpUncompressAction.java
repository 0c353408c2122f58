/*
 * Extracts the selected archive on the server by running unzip, gunzip or tar over the pipeline
 * SSH service, in the folder the FTP explorer shows, and then reloads the listing. run checks the
 * stored SSH user and picks the tool from the first selected entry's extension. It adds a cd into
 * the FTP working directory, checks that both user and password are set, and sends the command
 * through PipelineCommander.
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

public class FtpUncompressAction {

	public static final String TITLE = "Uncompress file";
	
	@CanExecute
	public boolean canExecute(FTPExplorer2 ftpExplorer){
		if (ftpExplorer.getFtpClient() != null) return true; else return false;
	}

	@Execute
	public void run(UserManager userManager, final FTPExplorer2 ftpExplorer) {
		
		String sshUser = userManager.get("ssh_user", "");
		if (sshUser == null || sshUser.isEmpty()) {
			MessageDialog.openError(ftpExplorer.getShell(), "Pipeline configuration", "Pipeline configuration data not found.\nPlease, go to Preferences->Pipeline connection settings first.");
			return;
		}
		
		IStructuredSelection selection = (IStructuredSelection) ftpExplorer.getFTPViewer().getSelection();
		if (selection == null)
			return;
		final FTPFile selectedFile = (FTPFile) selection.getFirstElement();
		try {
			// Only the last extension counts, so run.tar.gz is treated as gz and gunzip leaves
			// run.tar.
			String ext = FilenameUtils.getExtension(selectedFile.getName());
			if (ext == null) {
				return;
			}
			// The extension is matched ignoring case: zip runs unzip, gz runs gunzip and tgz runs
			// tar -xvzf. With working directory /data/in, a.zip becomes cd './data/in' && unzip
			// 'a.zip'.
			String uncompCommand = null;
			if (ext.equalsIgnoreCase("zip"))
				uncompCommand = "unzip "+shellQuote(selectedFile.getName());
			else
				if (ext.equalsIgnoreCase("gz"))
					uncompCommand = "gunzip "+shellQuote(selectedFile.getName());
				else
					if (ext.equalsIgnoreCase("tgz"))
						uncompCommand = "tar -xvzf "+shellQuote(selectedFile.getName());
			// The command starts in the SSH login folder, the FTP root, so it first enters the folder shown.
			if (uncompCommand != null)
				uncompCommand = "cd " + shellQuote("." + ftpExplorer.getFtpClient().printWorkingDirectory()) + " && " + uncompCommand;
			
			String username = userManager.get("ssh_user", "");
			String password = userManager.get("ssh_password", "");
			// Unlike the first check, this one also needs a password before anything is sent.
			if ((username == null) || (username.length() == 0) ||
					(password == null) || (password.length() == 0)) {
				MessageDialog.openWarning(ftpExplorer.getShell(), TITLE, "Failed uncompressing file");
				return;
			}
			PipelineCommander pipelineCommander = new PipelineCommander(userManager.get("ssh_host", ""), userManager);
			Writer output = new OutputStreamWriter(System.out);
			
			pipelineCommander.prepareCommandRequest(username, password, uncompCommand, false, userManager.get("email", ""), false);
			pipelineCommander.postPipelineRequest(output);
			ftpExplorer.updateFTPList();
			
		} catch (Exception e) {
			// Any exception, from the FTP client or the pipeline call, gives the same generic
			// warning and skips the refresh.
			MessageDialog.openWarning(ftpExplorer.getShell(), TITLE, "Failed uncompressing file");
		}

	}

	/**
	 * Wraps text in single quotes for a POSIX shell and turns each embedded quote into '\'', so a
	 * file name with spaces or quotes stays one argument.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

}
