/*
 * Asks for a folder name, cleans it up and creates that folder in the FTP client's current
 * directory, then reloads the listing.
 */
package com.calvetro.ui.ftpexplorer.actions;

import com.calvetro.commons.model.FTPManager;
import com.calvetro.ui.ftpexplorer.FTPExplorer2;

import java.io.IOException;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;

public class FtpNewFolderAction {

	public static final String TITLE = "New folder";
	
	@CanExecute
	public boolean canExecute(FTPExplorer2 ftpExplorer){
		if (ftpExplorer.getFtpClient() != null) return true; else return false;
	}

	@Execute
	public void run(FTPExplorer2 ftpExplorer) {
		
		InputDialog dialog = new InputDialog(ftpExplorer.getShell(), TITLE, "Enter folder name", "New_folder", null);
		int res = dialog.open();
		if (res == Window.CANCEL) return;
		
		String value = dialog.getValue();
		if (value.isEmpty()) return;
		// Each run of whitespace becomes one underscore, and then (, ), [, |, backslash and slash
		// are dropped, so "my (old)/set" ends as "my_oldset".
		value = value.replaceAll("\\s+", "_");
		value = value.replaceAll("\\(|\\)|\\[|\\||\\\\|/", "");
		
		try {
			FTPManager.createDirectory2(ftpExplorer.getFtpClient(), value);
		} catch (IOException e) {
			MessageDialog.openError(ftpExplorer.getShell(), "FTP", "Failed creating folder '"+value+"': " + e.getMessage());
		} finally {
			try {
				ftpExplorer.updateFTPList();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

}
