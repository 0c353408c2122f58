/*
 * Shows transfer jobs as a tree: the top rows are the jobs and their children are each job's
 * files, with columns for name or path, status and progress. Label text is read from the element
 * on each refresh or update, so the tree shows whatever the jobs hold at that moment. Changes
 * reported from other threads go through inUI, which posts them to the display thread and drops
 * them once cleanUp has run or the tree is disposed.
 */
package com.calvetro.ui.ftpqueue;

import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;

import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Tree of the transfer jobs with their files. Changes reported from any thread are shown on the
 * UI thread until cleanUp.
 */
public class TransferJobsView {

	private TreeViewer viewer;
	/**
	 * The field is volatile because cleanUp and the checks in inUI may run on different threads.
	 */
	private volatile boolean cleanedUp;

	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.getTree().setHeaderVisible(true);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				// The input must be a List, and each of its elements becomes one top-level row.
				return ((List<?>) input).toArray();
			}

			@Override
			public Object[] getChildren(Object element) {
				return element instanceof IFileTransferJob ? ((IFileTransferJob) element).getFiles().toArray()
						: new Object[0];
			}

			@Override
			public Object getParent(Object element) {
				return element instanceof IFtpFileTransfer ? ((IFtpFileTransfer) element).getJob() : null;
			}

			@Override
			public boolean hasChildren(Object element) {
				// A job with no files gets no expand arrow.
				return getChildren(element).length > 0;
			}
		});
		addColumn("Transfer", 400, 0);
		addColumn("Status", 90, 1);
		addColumn("Progress", 70, 2);
	}

	private void addColumn(String title, int width, int index) {
		TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof IFileTransferJob) {
					IFileTransferJob job = (IFileTransferJob) element;
					// Index 0 gives the name, 1 the status, and any other index the progress, so
					// 75 shows as "75%".
					return index == 0 ? job.getName() : index == 1 ? job.getStatus().toString() : job.getProgress() + "%";
				}
				IFtpFileTransfer file = (IFtpFileTransfer) element;
				return index == 0 ? file.getSourcePath() : index == 1 ? file.getStatus().toString() : file.getProgress() + "%";
			}
		});
	}

	public Control getControl() {
		return viewer.getControl();
	}

	public void setInput(List<IFileTransferJob> jobs) {
		viewer.setInput(jobs);
	}

	public void updateUI() {
		if (!cleanedUp && !viewer.getControl().isDisposed()) {
			viewer.refresh();
		}
	}

	/** Shows the element's new status and progress. */
	public void toBeUpdated(Object element) {
		// A null property list makes JFace update all of the row's labels without re-reading its
		// children.
		inUI(() -> viewer.update(element, null));
	}

	/** Shows the job's new list of files. */
	public void setViewerStructureChange(IFileTransferJob job) {
		inUI(() -> viewer.refresh(job));
	}

	public void cleanUp() {
		cleanedUp = true;
	}

	private void inUI(Runnable change) {
		if (cleanedUp || viewer.getControl().isDisposed()) {
			return;
		}
		viewer.getControl().getDisplay().asyncExec(() -> {
			// The state is checked again here because cleanUp or disposal can happen between
			// posting the change and running it.
			if (!cleanedUp && !viewer.getControl().isDisposed()) {
				change.run();
			}
		});
	}
}
