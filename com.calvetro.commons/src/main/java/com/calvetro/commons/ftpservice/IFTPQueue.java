package com.calvetro.commons.ftpservice;

import java.util.List;

/**
 * The transfer queue: what has been transferred so far. Each getter gives a new list that the
 * caller may change.
 */
public interface IFTPQueue {

	List<IFileTransferJob> getJobs();

	List<IFtpFileTransfer> getActiveFiles();

	List<IFtpFileTransfer> getDoneFiles();

	List<IFileTransferJob> getDoneJobs();
}
