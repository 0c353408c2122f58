package com.calvetro.commons;

import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;

class FtpFileTransfer implements IFtpFileTransfer {

	private final FileTransferJob job;
	private final String sourcePath;
	private final String destinationPath;
	volatile TransferStatus status = TransferStatus.WAITING;
	volatile long size;
	volatile long transferred;

	FtpFileTransfer(FileTransferJob job, String sourcePath, String destinationPath) {
		this.job = job;
		this.sourcePath = sourcePath;
		this.destinationPath = destinationPath;
		job.getFiles().add(this);
	}

	@Override
	public String getSourcePath() {
		return sourcePath;
	}

	@Override
	public String getDestinationPath() {
		return destinationPath;
	}

	@Override
	public TransferStatus getStatus() {
		return status;
	}

	@Override
	public int getProgress() {
		if (status == TransferStatus.FINISHED) {
			return 100;
		}
		return size > 0 ? (int) (transferred * 100 / size) : 0;
	}

	@Override
	public IFileTransferJob getJob() {
		return job;
	}

	@Override
	public String toString() {
		return sourcePath;
	}
}
