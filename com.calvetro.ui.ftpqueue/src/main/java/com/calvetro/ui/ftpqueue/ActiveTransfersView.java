/*
 * Shows a list of transfers in a four-column table. setInput hands the list to an
 * ArrayContentProvider, and each column's label comes from a function applied to the row's
 * transfer. createPartControl must run first, because every other method uses the viewer it makes.
 */
package com.calvetro.ui.ftpqueue;

import com.calvetro.commons.ftpservice.IFtpFileTransfer;

import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Table of file transfers (file, destination, status, progress) over a list that FTPQueueViewer
 * keeps; updateUI shows the list's current content.
 */
public class ActiveTransfersView {

	private TableViewer viewer;

	public void createPartControl(Composite parent) {
		viewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.getTable().setHeaderVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		addColumn("File", 250, IFtpFileTransfer::getSourcePath);
		addColumn("Destination", 250, IFtpFileTransfer::getDestinationPath);
		addColumn("Status", 90, transfer -> transfer.getStatus().toString());
		// Progress is shown as a number with a percent sign, so 50 reads "50%".
		addColumn("Progress", 70, transfer -> transfer.getProgress() + "%");
	}

	private void addColumn(String title, int width, Function<IFtpFileTransfer, String> text) {
		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// Every row must be an IFtpFileTransfer; any other element makes this cast throw.
				return text.apply((IFtpFileTransfer) element);
			}
		});
	}

	public Control getControl() {
		return viewer.getControl();
	}

	public void setInput(List<IFtpFileTransfer> transfers) {
		viewer.setInput(transfers);
	}

	public void updateUI() {
		// Refreshing a disposed control would fail, so calls made after the table is gone do
		// nothing.
		if (!viewer.getControl().isDisposed()) {
			viewer.refresh();
		}
	}
}
