package com.calvetro.commons.model;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Commons Net helpers for the explorers that hold their own FTPClient. Every failure is an
 * IOException carrying the server's reply.
 */
public class FTPManager {

	/**
	 * Connects and logs in, or throws and leaves nothing connected.
	 */
	public static FTPClient getClient(String host, int port, String user, String password) throws IOException {
		FTPClient ftpClient = new FTPClient();
		ftpClient.connect(host, port);
		if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) || !ftpClient.login(user, password)) {
			String reply = ftpClient.getReplyString();
			ftpClient.disconnect();
			throw new IOException("FTP login to " + host + " failed: " + reply);
		}
		return ftpClient;
	}

	public static void createDirectory2(FTPClient ftpClient, String name) throws IOException {
		if (!ftpClient.makeDirectory(name)) {
			throw new IOException(ftpClient.getReplyString().trim());
		}
	}

	public static void deleteFile(FTPClient ftpClient, String name) throws IOException {
		if (!ftpClient.deleteFile(name)) {
			throw new IOException(ftpClient.getReplyString().trim());
		}
	}

	/**
	 * Removes a folder with all its content.
	 */
	public static void removeDirectory(FTPClient ftpClient, String path) throws IOException {
		for (FTPFile file : ftpClient.listFiles(path)) {
			if (file.getName().equals(".") || file.getName().equals("..")) {
				continue;
			}
			String child = path + "/" + file.getName();
			if (file.isDirectory()) {
				removeDirectory(ftpClient, child);
			} else {
				deleteFile(ftpClient, child);
			}
		}
		if (!ftpClient.removeDirectory(path)) {
			throw new IOException(ftpClient.getReplyString().trim());
		}
	}
}
