package com.calvetro.commons;

/**
 * Transfers between the remote host and the local side, each one a job of the transfer queue.
 */
public interface IFileTransferService {

	/**
	 * Downloads a remote file into the user's home folder.
	 */
	void downloadFilesFrom(String remotePath);
}
