/*
 * Shows the remote working directory of the injected IFTPManager in a multi-select SWT table and
 * lets the user walk it by double-click. createControl builds the viewer, sets its label provider
 * and navigation listener, then fills it. updateFTPList re-reads the manager's listing after each
 * successful move or when a caller asks. The manager's working directory is the state the table
 * and its callers share. createControl has to run before getSelectedFiles or getShell, which use
 * the viewer without a null check.
 */
package com.calvetro.ui.v2.ftpexplorer;

import static com.calvetro.commons.SharedImages.ARROWUP;
import static com.calvetro.commons.SharedImages.DEFAULT;
import static com.calvetro.commons.SharedImages.FOLDER;
import static com.calvetro.ui.ftpexplorer.FTPExplorer2.CURRENT_DIR_INDICATOR;

import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IRemoteFile;

import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Reusable table of the remote working directory over IFTPManager, the v2 counterpart of
 * FTPViewerComposite. The current folder and its parent lead the rows; double-click enters a
 * folder or goes up. The v2 actions run on it.
 */
@Creatable
public class FTPViewerComponent {

	/**
	 * Injected by e4 when the component is made from a context. Double-clicks change its working
	 * directory, and the table lists that directory.
	 */
	@Inject
	IFTPManager ftpManager;

	/**
	 * Null until createControl runs; updateFTPList checks for that case.
	 */
	private TableViewer ftpViewer;

	public void createControl(Composite parent, int style) {
		// The caller's style bits are kept and extended with multi-selection, both scroll bars and
		// whole-row selection.
		ftpViewer = new TableViewer(parent, style | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		ftpViewer.setContentProvider(ArrayContentProvider.getInstance());
		ftpViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				IRemoteFile file = (IRemoteFile) element;
				// The working-directory check comes first, so that row shows CURRENT_DIR_INDICATOR
				// even if it were also flagged as parent.
				return file.isCWD() ? CURRENT_DIR_INDICATOR : file.isParent() ? ".." : file.getName();
			}

			@Override
			public Image getImage(Object element) {
				IRemoteFile file = (IRemoteFile) element;
				// The working-directory row gets no icon, the parent row an up arrow, folders a
				// folder icon, and every other entry the default image.
				return file.isCWD() ? null : file.isParent() ? ARROWUP : file.isFolder() ? FOLDER : DEFAULT;
			}
		});
		ftpViewer.addDoubleClickListener(event -> {
			IRemoteFile file = (IRemoteFile) ((IStructuredSelection) event.getSelection()).getFirstElement();
			// Double-clicking empty space gives no element (null); the current-folder row leads
			// nowhere, so both cases stop here.
			if (file == null || file.isCWD()) {
				return;
			}
			// For a plain file the && short-circuits to false without calling the manager. The
			// table is refreshed only when the manager reports that the move succeeded.
			boolean moved = file.isParent() ? ftpManager.changeToParentDirectory()
					: file.isFolder() && ftpManager.changeWorkingDirectory(file.getPath());
			if (moved) {
				updateFTPList();
			}
		});
		// First fill, so the table is populated as soon as the control exists.
		updateFTPList();
	}

	/**
	 * Lists the working directory again; empty while the manager is not connected.
	 */
	public void updateFTPList() {
		// Nothing to fill before createControl or once the table is disposed.
		if (ftpViewer == null || ftpViewer.getTable().isDisposed()) {
			return;
		}
		// FTPManagerImplTest shows that these flags give the current and parent rows first and
		// leave hidden names out. When not connected, an empty array clears the table.
		ftpViewer.setInput(ftpManager.isConnected() ? ftpManager.listFiles(true, true, false) : new IRemoteFile[0]);
	}

	public IRemoteFile[] getSelectedFiles() {
		// An empty selection yields an empty array.
		List<?> selection = ((IStructuredSelection) ftpViewer.getSelection()).toList();
		return selection.toArray(new IRemoteFile[0]);
	}

	public IFTPManager getFtpManager() {
		return ftpManager;
	}

	public Shell getShell() {
		// Needs createControl first, since the viewer is dereferenced directly.
		return ftpViewer.getControl().getShell();
	}
}
