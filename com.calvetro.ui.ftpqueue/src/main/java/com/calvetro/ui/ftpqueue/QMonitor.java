/*
 * Brings the FTP queue part to the front whenever a new transfer job is announced. Its three
 * workbench services arrive by optional setter injection. The handler finds the part in the
 * application model or creates and shows it, and then activates it.
 */
package com.calvetro.ui.ftpqueue;

import com.calvetro.commons.ftpservice.IFileTransferJob;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class QMonitor {

	EModelService modelService;

	MApplication application;

	EPartService partService;

	@Inject
	public void initModelService(@Optional EModelService modelService) {
		this.modelService = modelService;
	}

	@Inject
	public void initApplication(@Optional MApplication application) {
		this.application = application;
	}

	@Inject
	public void initPartService(@Optional EPartService partService) {
		this.partService = partService;
	}

	@PreDestroy
	public void dispose() {

	}

	// opens and activates the transfer queue view when a new transfer job arrives
	@Inject
	@Optional
	private void newFileTransferJobHandler(
			@UIEventTopic("TRANSFER_JOB/NEW") IFileTransferJob newJob) {

		// Without all three services the part can be neither found nor created.
		if (modelService == null || application == null || partService == null) {
			return;
		}

		// Searches the whole application model below application for an element with this ID.
		MPart progressView = (MPart)modelService.find(FTPQueueViewer.ID, application);
		if (progressView == null) {
			// createPart builds the part from its descriptor; showPart makes it visible without
			// activating it.
			progressView = partService.createPart(FTPQueueViewer.ID);
			if (progressView != null) {
				partService.showPart(progressView, EPartService.PartState.VISIBLE);
			}
		}
		if (progressView == null) {
			return;
		}
		// Both a found part and a new one end here to get focus.
		partService.activate(progressView);
	}


}
