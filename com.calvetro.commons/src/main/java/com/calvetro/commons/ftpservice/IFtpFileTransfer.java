package com.calvetro.commons.ftpservice;

/**
 * One file of a transfer job.
 */
public interface IFtpFileTransfer {

	String getSourcePath();

	String getDestinationPath();

	TransferStatus getStatus();

	/** Percent of the file transferred. */
	int getProgress();

	IFileTransferJob getJob();
}
