/*
 * Reloads the FTP explorer listing on demand and is enabled only while an FTP client exists. Any
 * error during the reload is printed to the console and is not shown to the user.
 */
package com.calvetro.ui.ftpexplorer.actions;

import com.calvetro.commons.FileTransferService;
import com.calvetro.ui.ftpexplorer.FTPExplorer2;

import java.io.IOException;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;

public class FtpRefreshAction {

	public static final String TITLE = "Refresh";
	
	@CanExecute
	public boolean canExecute(FTPExplorer2 ftpExplorer){
		if (ftpExplorer.getFtpClient() != null) return true; else return false;
	}

	@Execute
	public void run(FTPExplorer2 ftpExplorer, FileTransferService fileTransferService) {
		try {
			ftpExplorer.updateFTPList();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

}
