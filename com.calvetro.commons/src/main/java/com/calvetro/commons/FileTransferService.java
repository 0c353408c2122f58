package com.calvetro.commons;

import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IFtpFileTransfer;
import com.calvetro.commons.ftpservice.TransferStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Inject;

import org.apache.commons.io.input.ProxyInputStream;
import org.apache.commons.io.output.ProxyOutputStream;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Uploads and downloads through the program's IFTPManager. Each call is one transfer job of the
 * queue; a file counts as transferred when both sides end with the same size.
 */
public class FileTransferService implements IFileTransferService {

	@Inject
	IFTPManager ftpManager;

	@Inject
	FTPQueue queue;

	/**
	 * The upload of local files into a remote folder, as a job the caller schedules.
	 */
	public Job uploadFiles(String[] localFiles, String remoteFolder) {
		FileTransferJob job = new FileTransferJob("Upload to " + remoteFolder);
		for (String localFile : localFiles) {
			new FtpFileTransfer(job, localFile, remoteFolder + "/" + new File(localFile).getName());
		}
		return transferJob(job, true);
	}

	@Override
	public void downloadFilesFrom(String remotePath) {
		String name = remotePath.substring(remotePath.lastIndexOf('/') + 1);
		FileTransferJob job = new FileTransferJob("Download " + name);
		new FtpFileTransfer(job, remotePath, new File(System.getProperty("user.home"), name).getPath());
		transferJob(job, false).schedule();
	}

	private Job transferJob(FileTransferJob job, boolean upload) {
		return Job.create(job.getName(), monitor -> {
			queue.post(FTPQueue.JOB_NEW, job);
			for (IFtpFileTransfer file : job.getFiles()) {
				queue.post(FTPQueue.FILE_NEW, file);
			}
			job.status = TransferStatus.RUNNING;
			queue.post(FTPQueue.JOB_CHANGED, job);
			monitor.beginTask(job.getName(), job.getFiles().size());
			boolean ok = true;
			for (IFtpFileTransfer each : job.getFiles()) {
				FtpFileTransfer file = (FtpFileTransfer) each;
				file.status = TransferStatus.RUNNING;
				queue.post(FTPQueue.FILE_CHANGED, file);
				boolean done;
				try {
					done = upload ? upload(file) : download(file);
				} catch (IOException e) {
					e.printStackTrace();
					done = false;
				}
				file.status = done ? TransferStatus.FINISHED : TransferStatus.ERROR;
				queue.post(FTPQueue.FILE_CHANGED, file);
				queue.post(FTPQueue.JOB_UPDATED, job);
				ok &= done;
				monitor.worked(1);
			}
			job.status = ok ? TransferStatus.FINISHED : TransferStatus.ERROR;
			queue.post(FTPQueue.JOB_CHANGED, job);
			return ok ? Status.OK_STATUS
					: new Status(IStatus.ERROR, "com.calvetro.commons", "Transfer failed: " + job.getName());
		});
	}

	private boolean upload(FtpFileTransfer file) throws IOException {
		File local = new File(file.getSourcePath());
		file.size = local.length();
		// Resolving the folder renews what the FTP service knows of it: a folder made after the
		// service read its parent's listing (e.g. by the explorer's New folder) is otherwise unknown
		// to it, and writing into it fails.
		String path = file.getDestinationPath();
		ftpManager.createFolder(path.substring(0, path.lastIndexOf('/') + 1));
		try (InputStream in = new ProxyInputStream(new FileInputStream(local)) {
			@Override
			protected void afterRead(int n) {
				progressed(file, n);
			}
		}) {
			ftpManager.copy_file_from(file.getDestinationPath(), in);
		}
		return ftpManager.getSizeInBytes(file.getDestinationPath()) == file.size;
	}

	private boolean download(FtpFileTransfer file) throws IOException {
		file.size = ftpManager.getSizeInBytes(file.getSourcePath());
		File local = new File(file.getDestinationPath());
		try (OutputStream out = new ProxyOutputStream(new FileOutputStream(local)) {
			@Override
			protected void afterWrite(int n) {
				progressed(file, n);
			}
		}) {
			ftpManager.copy_file_to(file.getSourcePath(), out);
		}
		return local.length() == file.size;
	}

	private void progressed(FtpFileTransfer file, int n) {
		if (n > 0) {
			int before = file.getProgress();
			file.transferred += n;
			if (file.getProgress() != before) {
				queue.post(FTPQueue.FILE_UPDATED, file);
			}
		}
	}
}
