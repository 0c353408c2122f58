/*
 * Shows an FTP server's listing as a single-selection table inside an SWT composite that fills its
 * parent, starting from a synthetic root directory entry as the viewer input. A selection listener
 * stores the last selected entry for getSelectedFile. A double-click on a directory row changes
 * the client's working directory and refreshes the table through updateFTPList. The client passed
 * in is shared with the content provider, so its working directory decides what each refresh
 * shows.
 */
package com.calvetro.ui.ftpexplorer;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class FTPComposite extends Composite {

	/**
	 * Shared with the content provider, so changing its working directory changes what the next
	 * refresh lists.
	 */
	private FTPClient ftpClient;
	private TableViewer tableViewer;
	private Table table;
	/**
	 * Keeps its last value when the table selection becomes empty, because the listener only
	 * updates it on a non-empty selection.
	 */
	private FTPFile selectedFTPFile;

	public FTPComposite(Composite parent, int style, FTPClient ftpClient) {
		super(parent, style);
		this.ftpClient = ftpClient;

		FillLayout layout = new FillLayout();
		this.setLayout(layout);

		table = new Table(this, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer = new TableViewer(table);
		tableViewer.setContentProvider(new FTPExplorer2ContentProvider(ftpClient));
		tableViewer.setLabelProvider(new FTPExplorer2LabelProvider());

		// Entry built locally, not read from the server; it only gives the viewer a root directory
		// as its first input.
		FTPFile ftpFile = new FTPFile();
		ftpFile.setType(FTPFile.DIRECTORY_TYPE);
		ftpFile.setName("/");

		tableViewer.setInput(ftpFile);
		// remember the file selected in the table

		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (table.getSelectionCount() != 0) {
					IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
					selectedFTPFile = (FTPFile) selection.getFirstElement();
				}
			}
		});

		hookDoubleClickCommand();
	}

	private void hookDoubleClickCommand() {
		tableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
				FTPFile ftpFile = (FTPFile) selection.getFirstElement();
				try {
					if (ftpFile.getType() == FTPFile.DIRECTORY_TYPE) {
						// A false reply is turned into an IOException carrying the server's reply
						// text, so it reaches the same error dialog as a network failure.
						if (!ftpClient.changeWorkingDirectory(ftpFile.getName()))
							throw new IOException(ftpClient.getReplyString().trim());
						updateFTPList();
					}
				} catch (IOException e) {
					e.printStackTrace();
					MessageDialog.openError(getShell(), "FTP", "Failed opening folder '" + ftpFile.getName() + "': " + e.getMessage());
				}
			}
		});
	}

	public void updateFTPList() throws IOException {
		String cwd = ftpClient.printWorkingDirectory();
		// The client moves to root only when the server reports no working directory; in both
		// cases the viewer refreshes from its existing input.
		if (cwd == null) {
			ftpClient.changeWorkingDirectory("/");
		}
		tableViewer.refresh();
	}

	public FTPFile getSelectedFile() {
		return selectedFTPFile;
	}

}
