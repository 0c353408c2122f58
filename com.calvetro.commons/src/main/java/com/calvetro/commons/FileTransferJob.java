package com.calvetro.commons;

import com.calvetro.commons.ftpservice.IFileTransferJob;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;

import java.util.ArrayList;
import java.util.List;

class FileTransferJob implements IFileTransferJob {

	private final String name;
	private final List<IFtpFileTransfer> files = new ArrayList<>();
	volatile TransferStatus status = TransferStatus.WAITING;

	FileTransferJob(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public List<IFtpFileTransfer> getFiles() {
		return files;
	}

	@Override
	public TransferStatus getStatus() {
		return status;
	}

	@Override
	public int getProgress() {
		int sum = 0;
		for (IFtpFileTransfer file : files) {
			sum += file.getProgress();
		}
		return files.isEmpty() ? 0 : sum / files.size();
	}

	@Override
	public boolean isFinished() {
		return status == TransferStatus.STOPED || status == TransferStatus.FINISHED || status == TransferStatus.ERROR;
	}

	@Override
	public String toString() {
		return name;
	}
}
