package com.calvetro.commons.viewers;

import org.apache.commons.net.ftp.FTPClient;

/**
 * A view that lists a remote folder through its own FTP client.
 */
public interface IFTPBrowser {

	FTPClient getFtpClient();
}
