package com.calvetro.commons.ftpservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The FTP service of the active login (ftp, ftps or sftp). Relative paths resolve against the
 * working directory.
 */
public interface IFTPManager {

	boolean isConnected();

	IRemoteFile getWorkingDirectory();

	boolean changeWorkingDirectory(String path);

	boolean changeToParentDirectory();

	/**
	 * Folders first, then files, each sorted by name ignoring case, without names starting with
	 * "." unless showHidden; optionally led by the current and parent rows.
	 */
	IRemoteFile[] listFiles(boolean addCurrent, boolean addParent, boolean showHidden);

	boolean createFolder(String path);

	/** Deletes a file, or a folder with all its content. */
	boolean delete(String path);

	/**
	 * Renames the file at uri to value, beside it; refuses an existing target. The uri is a full
	 * one (scheme://user:password@host:port/path): a bare path names a local file.
	 */
	boolean rename(String uri, String value);

	/**
	 * Copies or moves source into the destination folder (or the folder of a destination file),
	 * adding "_copy" while the name is taken. Both are full uris, as for rename.
	 */
	boolean paste(String source, String destination, boolean move);

	/** Writes the remote file into the stream, which the caller closes; throws if the copy fails. */
	void copy_file_to(String fileName, OutputStream destinationOutputStream) throws IOException;

	/** Writes the stream, which the caller closes, into the remote file; throws if the copy fails. */
	void copy_file_from(String destinationFileName, InputStream sourceStream) throws IOException;

	long getSizeInBytes(String fileName);
}
