package com.calvetro.commons;

import com.calvetro.commons.ftpservice.IFTPQueue;
import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * Keeps the state of every transfer and sends its changes as TRANSFER_JOB/* and TRANSFER_FILE/*
 * events. The lists it gives are copies, so that a view opened late starts from the state so far
 * and then follows the events. The events are sent synchronously: each handler sees the transfer
 * in the state its event reports, and a view opened on TRANSFER_JOB/NEW is complete before the
 * next event.
 */
public class FTPQueue implements IFTPQueue {

	public static final String JOB_NEW = "TRANSFER_JOB/NEW";
	public static final String JOB_CHANGED = "TRANSFER_JOB/CHANGED";
	public static final String JOB_UPDATED = "TRANSFER_JOB/UPDATED";
	public static final String FILE_NEW = "TRANSFER_FILE/NEW";
	public static final String FILE_CHANGED = "TRANSFER_FILE/CHANGED";
	public static final String FILE_UPDATED = "TRANSFER_FILE/UPDATED";

	private final List<IFileTransferJob> jobs = new ArrayList<>();
	private final List<IFileTransferJob> doneJobs = new ArrayList<>();
	private final List<IFtpFileTransfer> activeFiles = new ArrayList<>();
	private final List<IFtpFileTransfer> doneFiles = new ArrayList<>();

	@Inject
	@Optional
	IEventBroker eventBroker;

	/**
	 * Records a change of a job (TRANSFER_JOB/*) or of a file (TRANSFER_FILE/*) and sends it.
	 */
	public void post(String topic, Object element) {
		synchronized (this) {
			if (JOB_NEW.equals(topic)) {
				jobs.add((IFileTransferJob) element);
			} else if (JOB_CHANGED.equals(topic) && ((IFileTransferJob) element).isFinished()) {
				doneJobs.add((IFileTransferJob) element);
			} else if (FILE_CHANGED.equals(topic)) {
				IFtpFileTransfer file = (IFtpFileTransfer) element;
				switch (file.getStatus()) {
				case RUNNING:
					activeFiles.add(file);
					break;
				case WAITING:
					break;
				default:
					activeFiles.remove(file);
					doneFiles.add(file);
				}
			}
		}
		if (eventBroker != null) {
			eventBroker.send(topic, element);
		}
	}

	@Override
	public synchronized List<IFileTransferJob> getJobs() {
		return new ArrayList<>(jobs);
	}

	@Override
	public synchronized List<IFtpFileTransfer> getActiveFiles() {
		return new ArrayList<>(activeFiles);
	}

	@Override
	public synchronized List<IFtpFileTransfer> getDoneFiles() {
		return new ArrayList<>(doneFiles);
	}

	@Override
	public synchronized List<IFileTransferJob> getDoneJobs() {
		return new ArrayList<>(doneJobs);
	}
}
