/*
 * Creates the JFace status line inside the parent composite, links it to the injected
 * CStatusLineManager, and renders each StatusMsg that arrives as the active selection.
 * setSelection ignores messages until createGui has created the manager. Errors and plain messages
 * go to the separate error and message slots of StatusLineManager.
 */
package com.calvetro.ui.rcp.status;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class StatusLineRegion {

	@Inject
	StatusLineService statusService;

	static int statusLabelMAXWIDTH = 250;

	Composite region;

	Label statusLabel;

	Composite extensions;

	StatusLineManager statusLineManager;

	@Inject
	IStatusLineManager cStatusManager;

	private MPart part;

	/**
	 * Evaluated once when the class is initialized, by measuring a throwaway shell that is
	 * disposed afterwards.
	 */
	public static final int TRIM_DEFAULT_HEIGHT = computeTrimHeightDefault();

	private static int computeTrimHeightDefault() {
		Shell s = new Shell(Display.getCurrent(), SWT.NONE);
		s.setLayout(new GridLayout());
		ToolBar t = new ToolBar(s, SWT.NONE);
		t.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		ToolItem ti = new ToolItem(t, SWT.PUSH);
		ti.setImage(JFaceResources.getImageRegistry().get(Dialog.DLG_IMG_MESSAGE_INFO));
		s.layout();

		// The height of a toolbar that holds the standard info icon, after the shell has been laid
		// out.
		int toolItemHeight = t.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		GC gc = new GC(s);
		// "Wg" spans both ascender and descender, so its extent gives the full text line height.
		Point fontSize = gc.textExtent("Wg");
		gc.dispose();
		// The trim takes the larger of the two values. Example: a toolbar 22 pixels high and text
		// 15 pixels high give 22.
		int trimHeight = Math.max(toolItemHeight, fontSize.y);
		s.dispose();
		return trimHeight;
	}

	@Inject
	public void setActivePart(@Optional @Named(IServiceConstants.ACTIVE_PART) MPart activePart) {
		this.part = activePart;
		updateStatusLine();
	}

	private void updateStatusLine() {
	}

	@Inject
	public StatusLineRegion() {

	}

	@PostConstruct
	public void createGui(Composite parent) {
		// The control must exist before the manager is handed over; the cast requires the injected
		// IStatusLineManager to be a CStatusLineManager.
		statusLineManager = new StatusLineManager();
		statusLineManager.createControl(parent);
		((CStatusLineManager) cStatusManager).setUnderlyingManager(statusLineManager);

	}

	@Inject
	public void setSelection(@Named(IServiceConstants.ACTIVE_SELECTION) @Optional StatusMsg statusMsg) {
		// Selections that arrive before createGui are dropped. A null selection clears the text
		// and any error.
		if (statusMsg != null && statusLineManager != null) {

			if (statusMsg.isError) {
				if (statusMsg.image == null) {
					statusLineManager.setErrorMessage(statusMsg.msg);
				} else {
					statusLineManager.setErrorMessage(statusMsg.image, statusMsg.msg);
				}

			} else {
				// JFace shows the error text in place of the normal message, so any earlier error
				// is cleared before a plain message is set.
				statusLineManager.setErrorMessage(null);
				if (statusMsg.image == null) {
					statusLineManager.setMessage(statusMsg.msg);
				} else {
					statusLineManager.setMessage(statusMsg.image, statusMsg.msg);
				}
			}
		} else if (statusLineManager != null) {
			statusLineManager.setErrorMessage(null);
			statusLineManager.setMessage("");
		}
	}
}
