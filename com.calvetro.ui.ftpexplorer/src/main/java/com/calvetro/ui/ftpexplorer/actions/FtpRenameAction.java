/*
 * Renames the selected FTP entries one at a time, opening a name dialog for each in selection
 * order and renaming on the server through the FTP client. The listing is reloaded after each
 * dialog and once more at the end.
 */
package com.calvetro.ui.ftpexplorer.actions;

import com.calvetro.ui.ftpexplorer.FTPExplorer2;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;

public class FtpRenameAction {

	public static final String TITLE = "Rename file";
	
	@CanExecute
	public boolean canExecute(FTPExplorer2 ftpExplorer){
		if (ftpExplorer.getFtpClient() != null) return true; else return false;
	}

	@Execute
	public void run(final FTPExplorer2 ftpExplorer) {
		
		IStructuredSelection selection = (IStructuredSelection) ftpExplorer.getFTPViewer().getSelection();
		if (selection == null)
			return;
		try {
			for (Iterator<?> it = selection.iterator(); it.hasNext(); ) {
				FTPFile ftpFile = (FTPFile) it.next();
				rename(ftpExplorer, ftpFile);
			}
			ftpExplorer.updateFTPList();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private void rename(final FTPExplorer2 ftpExplorer, final FTPFile ftpFile) throws IOException {
		// The names in the current folder are fetched once, before the dialog opens, and the
		// validator checks every edit against this snapshot.
		final String[] ftpList = ftpExplorer.getFtpClient().listNames();
		InputDialog dialog = new InputDialog(ftpExplorer.getShell(), TITLE, "Enter new name", ftpFile.getName(),
		new IInputValidator() {
					@Override
					public String isValid(String newText) {
						// Keeping the current name is allowed; any other exact, case-sensitive
						// match with an existing name blocks OK.
						if (newText.equals(ftpFile.getName())) return null;
						for (String s: ftpList) {
							if (s.compareTo(newText) == 0) {
								return "Name already exists";
							}
						}
						return null;
					}
		});
		if (dialog.open() == Window.OK) {
			String newName = dialog.getValue();
			ftpExplorer.getFtpClient().rename(ftpFile.getName(), newName);
		}
		try {
			ftpExplorer.updateFTPList();
		} catch (IOException e) {
		}
	}

}
