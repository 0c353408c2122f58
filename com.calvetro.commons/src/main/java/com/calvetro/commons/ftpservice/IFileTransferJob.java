package com.calvetro.commons.ftpservice;

import java.util.List;

/**
 * A transfer of one or more files, shown as one row of the transfer queue.
 */
public interface IFileTransferJob {

	String getName();

	List<IFtpFileTransfer> getFiles();

	TransferStatus getStatus();

	/** Percent of the job's files transferred. */
	int getProgress();

	/** True once the job is stopped, finished or failed. */
	boolean isFinished();
}
