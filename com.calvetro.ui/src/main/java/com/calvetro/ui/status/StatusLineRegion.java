/*
 * Hosts the JFace status line in the workbench trim. After injection, createGui builds a
 * StatusLineManager control in the parent and attaches it to the injected status manager. From
 * then on, each injected active selection that is a StatusMsg becomes either an error or a normal
 * message. The class also measures a default trim height once, when it loads.
 */
package com.calvetro.ui.status;

import com.calvetro.ui.rcp.status.CStatusLineManager;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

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

	//Class members
	@Inject
	StatusLineService statusService;
	
	//GUI members
	static int statusLabelMAXWIDTH = 250;
	Composite region;
	Label statusLabel;
	Composite extensions;
	/**
	 * Stays null until createGui runs, so setSelection ignores any messages that arrive earlier.
	 */
	StatusLineManager statusLineManager;
	/**
	 * Must be a CStatusLineManager at runtime, because createGui casts it to attach the JFace
	 * manager.
	 */
	@Inject IStatusLineManager cStatusManager;
	
	/** <code>MPart</code> the Status Line belongs to */
	private MPart part;
	
	/** Listens the active part and updates the view */
	@Inject
	public void setActivePart(
		@Optional @Named(IServiceConstants.ACTIVE_PART) MPart activePart) {
			// Runs again whenever the active part changes; @Optional means the value is null when
			// no part is active.
			part = activePart;
			updateStatusLine();

	}
	
	/** Updates the status line contents
	 * 
	 * Still not sure what to do and where to get the data for
	 */
	private void updateStatusLine(){
	}
	
	/**
	 * Just a dummy constructor, this is the case of using @Inject but no need to do
	 * something here
	 */	
	@Inject 
	public StatusLineRegion() {
	}
	
	/**
	 * Runs after injection completes, so cStatusManager is already set when the cast runs.
	 */
	@PostConstruct
	public void createGui(Composite parent) {
		statusLineManager = new StatusLineManager();
		statusLineManager.createControl(parent);
		((CStatusLineManager)cStatusManager).setUnderlyingManager(statusLineManager);
	}

	@Inject 
	public void setSelection(@Named(IServiceConstants.ACTIVE_SELECTION) @Optional StatusMsg statusMsg) {
		// A null message, such as an empty selection, falls through to clear the normal message
		// text.
		if(statusMsg!=null && statusLineManager!=null) {
			if(statusMsg.isError) {
				if(statusMsg.image==null) {
					statusLineManager.setErrorMessage(statusMsg.msg);
				} else {
					statusLineManager.setErrorMessage(statusMsg.image, statusMsg.msg);
				}
			} else {
				// A JFace error message hides the normal message while it is set, so it must be
				// cleared first for this message to show.
				statusLineManager.setErrorMessage(null);
				if(statusMsg.image==null) {
					statusLineManager.setMessage(statusMsg.msg);
				} else {
					statusLineManager.setMessage(statusMsg.image, statusMsg.msg);
				}

			}
		} else if(statusLineManager!=null) {
			statusLineManager.setMessage("");
		}
		
	}
	
    /**
     * Computed during class initialization, which creates SWT widgets, so the class must first
     * load on the UI thread.
     */
    public static final int TRIM_DEFAULT_HEIGHT = calculateDefaultTrimHeight();

    /**
     * Returns the larger of a toolbar holding an info-icon button and the text height of "Wg",
     * which includes both ascender and descender. A 22-pixel toolbar and 15-pixel text give 22.
     */
    private static int calculateDefaultTrimHeight() {
        Shell s = new Shell(Display.getCurrent(), SWT.NONE);
        s.setLayout(new GridLayout());

        ToolBar tb = new ToolBar(s, SWT.NONE);
        tb.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        ToolItem ti = new ToolItem(tb, SWT.PUSH);
        ti.setImage(JFaceResources.getImageRegistry().get(
                Dialog.DLG_IMG_MESSAGE_INFO));

        s.layout();
        int height = tb.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;

        GC gc = new GC(s);
        Point textExtent = gc.textExtent("Wg");
        gc.dispose();

        s.dispose();

        return Math.max(height, textExtent.y);

    }
}
