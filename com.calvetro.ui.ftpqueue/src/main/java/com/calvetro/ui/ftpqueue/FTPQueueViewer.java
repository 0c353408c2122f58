/*
 * Shows the FTP transfer queue as a part with three tabs: active file transfers, transfer jobs and
 * finished transfers. At creation it fetches the queue's job and file lists, hands them to one
 * view per tab, and starts a timer that refreshes the active and done views every 2.5 seconds on
 * the UI thread. Event handlers injected from the e4 event broker add to or move items between
 * these lists, and they mark changed jobs and files on the jobs view. cleanUp stops the jobs view
 * and the timer.
 */
package com.calvetro.ui.ftpqueue;

import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.commons.ftpservice.IFTPQueueListener;
import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;
import com.calvetro.commons.model.UserLoginInfo;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class FTPQueueViewer {

	/**
	 * QMonitor finds and creates this part in the application model by this ID.
	 */
	public static final String ID = "com.calvetro.ui.ftpqueue.FTPQueueViewer";


	@Inject
	private MPart part;

	@Inject
	@Named("activeShell")
	private Shell activeShell;


	@Optional
	@Inject
	IStatusLineManager statusLine;

	UserLoginInfo activeLogin;

	IFTPQueueListener handler;


	private List<IFileTransferJob> jobList;

	private List<IFtpFileTransfer> activeFileList;
	private List<IFtpFileTransfer> doneFileList;
	private List<IFileTransferJob> doneJobList;

	private Label label;


	TabFolder tabFolder;
	TabItem activeTab;
	TabItem jobTab;
	TabItem doneTab;


	ActiveTransfersView activeTransfersView;
	TransferJobsView transferJobsView;
	DoneTransfersView doneTransfersView;

	private Display current_display;

	@Inject
	private IFTPQueue ftpQueue;

	/**
	 * A java.util.Timer starts a non-daemon thread when built, and only cleanUp cancels it.
	 */
	Timer timer = new Timer();

	@PostConstruct
	public void createPartControl(Composite parent) {

		// Kept so the timer thread can hand work to the UI thread in updateUI.
		current_display = parent.getDisplay();

		// Fetched once; the handlers below change these same list objects, and three of them are
		// given to the views as input.
		jobList = ftpQueue.getJobs();
		activeFileList = ftpQueue.getActiveFiles();
		doneFileList = ftpQueue.getDoneFiles();
		doneJobList = ftpQueue.getDoneJobs();



		parent.setLayout(new FillLayout());


		tabFolder = new TabFolder(parent, SWT.BORDER);

		activeTab = new TabItem(tabFolder, SWT.NONE);
		activeTab.setText("Active");

		jobTab = new TabItem(tabFolder, SWT.NONE);
		jobTab.setText("Jobs");


		doneTab = new TabItem(tabFolder, SWT.NONE);
		doneTab.setText("Done");

		label = new Label(tabFolder, SWT.NONE);
		jobTab.setControl(label);



		// Each view builds its control with tabFolder as parent, which setControl needs, and then
		// that control is attached to its tab.
		activeTransfersView = new ActiveTransfersView();
		activeTransfersView.createPartControl(tabFolder);
		activeTab.setControl(activeTransfersView.getControl());

		activeTransfersView.setInput(activeFileList);


		transferJobsView = new TransferJobsView();
		transferJobsView.createPartControl(tabFolder);
		jobTab.setControl(transferJobsView.getControl());

		transferJobsView.setInput(jobList);


		doneTransfersView = new DoneTransfersView();
		doneTransfersView.createPartControl(tabFolder);
		doneTab.setControl(doneTransfersView.getControl());

		doneTransfersView.setInput(doneFileList);


		// periodically refresh the active and done transfer views
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread: with delay and period of 2500 ms, refreshes fall at
				// about 2.5 s, 5 s, 7.5 s after creation, and fixed-rate scheduling catches up on
				// missed runs.
				updateUI();
			}
		}, 2500, 2500);
	}


	void updateUI() {

		// syncExec blocks the timer thread until the UI thread has run the refresh, so two ticks
		// never refresh at once.
		current_display.syncExec(new Runnable() {

			@Override
			public void run() {

				// A tick already running when cleanUp cancels the timer can still arrive after the
				// widgets are disposed.
				if (tabFolder.isDisposed()) {
					return;
				}

				// Only these two views are polled; the jobs view is refreshed from the event
				// handlers.
				activeTransfersView.updateUI();
				doneTransfersView.updateUI();
			}
		});
	}

	@PreDestroy
	public void cleanUp() {

		transferJobsView.cleanUp();
		timer.cancel();

	}


	@Inject
	@Optional
	private void newFileTransferJobHandler(
			@UIEventTopic("TRANSFER_JOB/NEW") IFileTransferJob newJob) {
		System.out.println("TRANSFER_JOB_NEW");
		// @UIEventTopic delivers on the UI thread, so the jobs view can be updated directly here.
		jobList.add(newJob);
		transferJobsView.updateUI();
	}

	@Inject
	@Optional
	private void statusChangeFileTransferJobHandler(
			@EventTopic("TRANSFER_JOB/CHANGED") IFileTransferJob refJob) {
		// @EventTopic, unlike @UIEventTopic, runs on the thread that posted the event.
		System.out.println("TRANSFER_JOB_STATUS_CHANGE " + refJob.getStatus());
		if ( refJob.isFinished())
			doneJobList.add(refJob);
		transferJobsView.toBeUpdated(refJob);
	}

	@Inject
	@Optional
	private void updateFileTransferJobHandler(
			@EventTopic("TRANSFER_JOB/UPDATED") IFileTransferJob refJob) {
		System.out.println("TRANSFER_JOB_UPDATE" + refJob);
		transferJobsView.toBeUpdated(refJob);
	}

	@Inject
	@Optional
	private void newFtpFileTransferHandler(
			@EventTopic("TRANSFER_FILE/NEW") IFtpFileTransfer newFileTransfer) {
		// Passes the owning job, not the new file, to the jobs view.
		transferJobsView.setViewerStructureChange(newFileTransfer.getJob());
	}

	@Inject
	@Optional
	private void statusChangeFtpFileTransferHandler(
			@EventTopic("TRANSFER_FILE/CHANGED") IFtpFileTransfer ftpFileTransfer) {
		System.out.println("TRANSFER_FILE_STATUS_CHANGE : " + ftpFileTransfer.getSourcePath() + " : " + ftpFileTransfer.getStatus());

		// RUNNING adds the transfer to the active list; STOPED, FINISHED and ERROR move it to the
		// done list; any other status leaves both lists unchanged.
		switch (ftpFileTransfer.getStatus()) {
			case RUNNING:
				// List.add keeps duplicates, and remove drops only the first match.
				activeFileList.add(ftpFileTransfer);
				break;
			case STOPED:
				doneFileList.add(ftpFileTransfer);
				activeFileList.remove(ftpFileTransfer);
				break;
			case FINISHED:
				doneFileList.add(ftpFileTransfer);
				activeFileList.remove(ftpFileTransfer);
				break;
			case ERROR:
				doneFileList.add(ftpFileTransfer);
				activeFileList.remove(ftpFileTransfer);
				break;
			default:
				break;
		}

		// Called for every status, including those the switch ignores.
		transferJobsView.toBeUpdated(ftpFileTransfer);

	}

	@Inject
	@Optional
	private void updateFtpFileTransferHandler(
			@EventTopic("TRANSFER_FILE/UPDATED") IFtpFileTransfer ftpFileTransfer) {
		transferJobsView.toBeUpdated(ftpFileTransfer);
		// The file and its owning job are both marked for refresh.
		transferJobsView.toBeUpdated(ftpFileTransfer.getJob());
	}
}
