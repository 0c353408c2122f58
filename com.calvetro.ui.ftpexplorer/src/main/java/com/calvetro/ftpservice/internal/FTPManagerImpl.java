/*
 * Wraps Apache Commons VFS to run one FTP, FTPS or SFTP session at a time and serve file
 * operations on it. Injecting a login makes setConnectionSettings drop any open session and call
 * login, which resolves a working folder and two root folders and then probes whether the server
 * confines the user to the home folder. Navigation, listing and file operations then resolve paths
 * against those folders, so they need a successful login first. A non-null remoteCWD is what
 * counts as connected, and close clears it. When an event broker is present, connection and
 * working-directory changes are posted to it.
 */
package com.calvetro.ftpservice.internal;

import com.calvetro.commons.ftpservice.IFTPManager;
import com.calvetro.commons.ftpservice.IRemoteFile;
import com.calvetro.commons.model.ILocalFile;
import com.calvetro.commons.model.UserLoginInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamException;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.io.Util;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.Selectors;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.eclipse.e4.core.di.annotations.Creatable;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.services.events.IEventBroker;

@Creatable
public class FTPManagerImpl implements IFTPManager {

	/**
	 * Resolves the working and root folders at login; rename, paste and resolveLocalFile also
	 * resolve full URIs or local paths through it.
	 */
	public FileSystemManager fileSystemManager;
	/**
	 * Resolves remoteRootFolderUpdate, and through it every listFiles call that takes a path.
	 */
	FileSystemManager updateManager;
	/**
	 * SFTP options with an empty identity list and a 5 second session timeout; login resets the
	 * user-dir-is-root flag on each call.
	 */
	FileSystemOptions SFTPopts;
	FileSystemOptions FTPopts;
	private String local_home;
	private int numConcurrentTransfers = 2;
	public FileObject remoteRootFolder;
	FileObject remoteRootFolderUpdate;
	/**
	 * Non-null exactly while a session is open; isConnected reads it and close sets it back to
	 * null.
	 */
	FileObject remoteCWD;

	/**
	 * Optional injection can leave this null, so each post checks it first.
	 */
	private IEventBroker eventsBroker;

	@Inject
	@Optional
	public void setEventBroker(IEventBroker eventsBroker) {
		this.eventsBroker = eventsBroker;
	}

	public FTPManagerImpl() throws FileSystemException {
		fileSystemManager = VFS.getManager();
		updateManager = VFS.getManager();
		SFTPopts = new FileSystemOptions();
		SftpFileSystemConfigBuilder.getInstance().setIdentities(SFTPopts, new File[] {});
		SftpFileSystemConfigBuilder.getInstance().setSessionTimeout(SFTPopts, Duration.ofSeconds(5));
		FTPopts = new FileSystemOptions();
		FtpFileSystemConfigBuilder.getInstance().setPassiveMode(FTPopts, true);
		local_home = System.getProperty("user.home");
	}

	/**
	 * Reconnects only when a different object arrives; re-injecting the same login does nothing. A
	 * null login closes the session.
	 */
	@Inject
	public void setActiveLogin(@Optional @Named("ACTIVE_LOGIN") UserLoginInfo activeLogin) {
		if (this.activeLogin != activeLogin) {
			this.activeLogin = activeLogin;
			setConnectionSettings();
		}
	}

	/**
	 * The open session is closed before logging in again. On success OPENED is posted, then a
	 * working-directory change to "/". On failure nothing is posted and the old session stays
	 * closed.
	 */
	private void setConnectionSettings() {
		if (isConnected())
			close();
		if (activeLogin == null) {
			this.close();
			return;
		}
		if (this.login()) {
			System.out.println("Login Correct");
			if (eventsBroker != null) {
				eventsBroker.post("FTP/CONN/OPENED", null);
				eventsBroker.post("FTP/WD/CHANGED", "/");
			}
			return;
		}
	}

	public boolean login() {
		if (activeLogin != null) {
			return login(activeLogin);
		}
		return false;
	}

	/**
	 * Credentials go into the user-info part of the URI. The initial port of 22 is always replaced
	 * by the switch. For example, scheme "scp" becomes "sftp" with the SSH port, while "ftps" uses
	 * the FTP port. Empty hostname, username or password closes the session and returns false.
	 */
	public boolean login(UserLoginInfo activeLogin) {
		try {
			String hostname = activeLogin.getHostInfo().getServerURL();
			String username = activeLogin.getUserName();
			String password = activeLogin.getPassword();
			String scheme = activeLogin.getHostInfo().getScheme();
			int connPort = 22;

			if (hostname.isEmpty() || username.isEmpty() || password.isEmpty()) {
				close();
				return false;
			}

			// unknown schemes fall back to sftp
			switch (scheme) {
			case "ftp":
				connPort = activeLogin.getHostInfo().getFtpPort();
				break;
			case "ftps":
				connPort = activeLogin.getHostInfo().getFtpPort();
				break;
			case "sftp":
				connPort = activeLogin.getHostInfo().getSshPort();
				break;
			default:
				scheme = "sftp";
				connPort = activeLogin.getHostInfo().getSshPort();
				break;
			}

			String userHome = activeLogin.getHostInfo().getUserHomePath();
			// An empty home path makes SFTP treat the user's folder as root; otherwise the path is
			// taken from the server root.
			SftpFileSystemConfigBuilder.getInstance().setUserDirIsRoot(SFTPopts, userHome.isEmpty());

			FileSystemOptions opts;
			if ("sftp".equals(scheme)) {
				opts = SFTPopts;
			} else
				opts = FTPopts;
			// java.net.URI rejects a non-empty relative path when a scheme is given, so a home
			// path not starting with "/" throws URISyntaxException and login returns false.
			URI uri = new URI(scheme, username + ":" + password, hostname, connPort, userHome, null, null);
			URI rooturi = new URI(scheme, username + ":" + password, hostname, connPort, "/", null, null);
			// remoteCWD must be set before checkIfRooted, which reads and changes it.
			remoteCWD = fileSystemManager.resolveFile(uri.toString(), opts);
			remoteRootFolder = fileSystemManager.resolveFile(rooturi.toString(), opts);
			remoteRootFolderUpdate = updateManager.resolveFile(rooturi.toString(), opts);
			checkIfRooted();
		} catch (FileSystemException | URISyntaxException e) {
			e.printStackTrace();
			return false;
		}
		// The login is stored only when every resolve succeeded.
		this.activeLogin = activeLogin;
		return true;
	}

	/**
	 * Uses a throwaway manager, closed in finally, so the probe leaves no cached connection.
	 * getChildren forces a real connection and listing. It shares the option objects, so the SFTP
	 * root flag from the last login still applies here.
	 */
	public boolean testConnection(String scheme, String username, String password, String hostname, int port) {
		StandardFileSystemManager testFileSystemManager = new StandardFileSystemManager();
		try {
			testFileSystemManager.init();
			FileSystemOptions opts;
			if (scheme.equals("sftp"))
				opts = SFTPopts;
			else
				opts = FTPopts;
			URI uri = new URI(scheme, username + ":" + password, hostname, port, "", null, null);

			System.out.println("Testing start");
			FileObject folder = testFileSystemManager.resolveFile(uri.toString(), opts);
			folder.getChildren();
			System.out.println("Testing ended");
		} catch (FileSystemException e) {
			e.printStackTrace();
			return false;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return false;
		} finally {
			testFileSystemManager.close();
		}
		return true;
	}

	@Override
	public boolean changeWorkingDirectory(String path) {
		String old_wd = null;
		if (remoteCWD != null) {
			old_wd = remoteCWD.getName().getPath();
		}
		if (old_wd != null && old_wd.equals(path))
			return true;

		FileObject directory = getDirectory(path);
		if (directory != null) {
			remoteCWD = directory;
			String new_wd = remoteCWD.getName().getPath();
			if (old_wd != null && !old_wd.equals(new_wd) && eventsBroker != null) {
				eventsBroker.post("FTP/WD/CHANGED", new_wd);
			}
			return true;
		}
		return false;
	}

	/**
	 * Depth 0 is the root, which has no parent: the folder stays the same and the call still
	 * returns true.
	 */
	public boolean changeToParentDirectory() {
		String new_wd;
		try {

			if (remoteCWD.getName().getDepth() > 0) {
				remoteCWD = remoteCWD.getParent();
				new_wd = remoteCWD.getName().getPath();
				if (eventsBroker != null) {
					eventsBroker.post("FTP/WD/CHANGED", new_wd);
				}
			}
			return true;
		} catch (FileSystemException e) {
			e.printStackTrace();
		}
		return false;
	}

	public IRemoteFile[] listFiles() {
		return listFiles(false, false, false);
	}

	/**
	 * Folders come first, then files, each sorted ignoring case. Parent and current entries are
	 * inserted at index 0 in that order, giving current, parent, folders, files. Anything that is
	 * not a plain file is listed among the folders.
	 */
	private IRemoteFile[] listFiles(FileObject directory, boolean addCurrent, boolean addParent, boolean showHidden) {

		ArrayList<RemoteFileImpl> listFiles = new ArrayList<RemoteFileImpl>();
		ArrayList<RemoteFileImpl> listFolders = new ArrayList<RemoteFileImpl>();
		// A missing path or a plain file has no listing.
		if (directory == null)
			return new IRemoteFile[0];
		try {
			FileObject[] tempList = directory.getChildren();
			for (FileObject file : tempList) {
				// hidden entries are skipped unless asked for
				if (!showHidden && file.getName().getBaseName().charAt(0) == '.')
					continue;
				if (file.isFile()) {
					listFiles.add(new RemoteFileImpl(file));
				} else {
					listFolders.add(new RemoteFileImpl(file));
				}
			}

			sortFiles(listFiles);
			sortFiles(listFolders);
			if (addParent) {
				FileObject parent = directory.getParent();
				if (parent != null) {
					// Anonymous subclasses flag the extra entries through isParent and isCWD, and
					// otherwise behave as normal entries.
					listFolders.add(0, new RemoteFileImpl(parent) {
						@Override
						public boolean isParent() {
							return true;
						}
					});
				}
			}
			if (addCurrent) {
				listFolders.add(0, new RemoteFileImpl(directory) {
					@Override
					public boolean isCWD() {
						return true;
					}
				});
			}

			listFolders.addAll(listFiles);
		} catch (FileSystemException e) {
			e.printStackTrace();
		}
		return listFolders.toArray(size -> new RemoteFileImpl[size]);
	}

	public IRemoteFile[] listFiles(String path) {

		// Resolves from the update root, so a relative path is read as if from "/".
		FileObject directory = getDirectoryUpdate(path);
		return listFiles(directory, false, false, false);
	}

	public IRemoteFile[] listFiles(String path, boolean addCurrent, boolean addParent, boolean showHidden) {
		FileObject directory = getDirectoryUpdate(path);
		return listFiles(directory, addCurrent, addParent, showHidden);
	}

	@Override
	public IRemoteFile[] listFiles(boolean addCurrent, boolean addParent, boolean showHidden) {
		// Passes the working folder's absolute path, so the listing is fetched through
		// updateManager rather than from remoteCWD itself.
		return listFiles(remoteCWD.getName().getPath(), addCurrent, addParent, showHidden);
	}

	public boolean uploadFile(String local, String remote) {
		return false;
	}

	/**
	 * Returns the folder only if it exists and is not a plain file. Any object it does not return
	 * is closed, and errors give null.
	 */
	private FileObject getDirectory(String path) {
		try {
			FileObject fileFound = remoteCWD.resolveFile(path);
			if (fileFound.exists()) {
				if (fileFound.isFile()) {
					fileFound.close();
					return null;
				} else {
					return fileFound;
				}
			} else {
				fileFound.close();
				return null;
			}
		} catch (FileSystemException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same checks as getDirectory, but paths resolve from the root held by updateManager.
	 */
	private FileObject getDirectoryUpdate(String path) {
		try {
			FileObject fileFound = remoteRootFolderUpdate.resolveFile(path);
			if (fileFound.exists()) {
				if (fileFound.isFile()) {
					fileFound.close();
					return null;
				} else {
					return fileFound;
				}
			} else {
				fileFound.close();
				return null;
			}
		} catch (FileSystemException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * VFS.reset discards the managers and their cached file systems, so fresh ones are fetched;
	 * the root folder fields still refer to the old objects. The finally block marks the session
	 * closed and posts CLOSED even if the reset fails. With no session open it does nothing, posts
	 * nothing and still returns true.
	 */
	public boolean close() {
		if (remoteCWD != null) {
			try {
				remoteCWD.close();
				VFS.reset();
				fileSystemManager = VFS.getManager();
				updateManager = VFS.getManager();
			} catch (FileSystemException e) {
				e.printStackTrace();
			} finally {
				remoteCWD = null;
				if (eventsBroker != null) {
					eventsBroker.post("FTP/CONN/CLOSED", null);
				}
			}
		}

		return true;
	}

	@Override
	public boolean isConnected() {
		if (remoteCWD != null)
			return true;
		return false;
	}

	@Override
	public boolean createFolder(String path) {
		try {
			FileObject folderToCreate = remoteCWD.resolveFile(path);
			folderToCreate.createFolder();
			return true;
		} catch (FileSystemException e) {
			return false;
		}
	}

	public boolean createFile(String path) {
		try {
			FileObject fileToCreate = remoteCWD.resolveFile(path);
			fileToCreate.createFile();
			return true;
		} catch (FileSystemException e) {
			return false;
		}
	}

	@Override
	public IRemoteFile getWorkingDirectory() {
		return new RemoteFileImpl(remoteCWD);
	}

	@Override
	public boolean delete(String path) {
		try {
			remoteCWD.resolveFile(path).deleteAll();
			return true;
		} catch (FileSystemException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean rename(String uri, String value) {
		try {

			FileObject srcFile = fileSystemManager.resolveFile(uri);
			FileObject destFile = srcFile.getParent().resolveFile(value);

			if (destFile.exists())
				return false;
			srcFile.moveTo(destFile);
			return true;
		} catch (FileSystemException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean paste(String source, String destination, boolean move) {

		try {
			FileObject destDirectory = fileSystemManager.resolveFile(destination);
			if (!destDirectory.exists())
				return false;
			if (destDirectory.isFile())
				destDirectory = destDirectory.getParent();
			if (!destDirectory.isWriteable())
				return false;
			FileObject srcFile = fileSystemManager.resolveFile(source);
			if (!srcFile.exists() || !srcFile.isReadable()) {
				return false;
			}
			FileObject destFile = destDirectory.resolveFile(srcFile.getName().getBaseName());
			// append "_copy" until the target name is free
			while (true) {
				if (!destFile.exists()) {
					if (move) {
						srcFile.moveTo(destFile);
						return true;
					} else {
						// SELECT_ALL makes the copy include a folder's whole subtree.
						destFile.copyFrom(srcFile, Selectors.SELECT_ALL);
						return true;
					}
				} else {
					FileObject aux = destDirectory.resolveFile(destFile.getName().getBaseName() + "_copy");
					destFile.close();
					destFile = aux;
				}
			}

		} catch (FileSystemException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Streams a file under the working folder into the caller's stream in 8192-byte chunks, with
	 * the known size and a listener that ignores progress. Only the remote input is closed; the
	 * caller still owns the output stream.
	 */
	public void copy_file_to(String fileName, OutputStream destinationOutputStream) throws IOException {
		try {
			FileObject sourceFile = remoteCWD.resolveFile(fileName);
			InputStream sourceFileIn = sourceFile.getContent().getInputStream();

			try {
				Util.copyStream(sourceFileIn, destinationOutputStream, 8192,
						sourceFile.getContent().getSize(), new CopyStreamListener() {
							@Override
							public void bytesTransferred(long totalBytesTransferred, int bytesTransferred,
									long streamSize) {
							}

							@Override
							public void bytesTransferred(CopyStreamEvent event) {
							}

						});
			} catch (CopyStreamException e) {
				throw e;
			} finally {
				try {
					sourceFileIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileSystemException e) {
			throw e;
		}

	}

	/**
	 * A size of -1 tells copyStream the length is unknown. The caller keeps ownership of
	 * sourceStream, while the remote output stream is always closed here.
	 */
	public void copy_file_from(String destinationFileName, InputStream sourceStream) throws IOException {
		try {
			FileObject destinationFile = remoteCWD.resolveFile(destinationFileName);
			OutputStream destinationOutputStream = destinationFile.getContent().getOutputStream();

			try {
				Util.copyStream(sourceStream, destinationOutputStream, 8192, -1,
						new CopyStreamListener() {
							@Override
							public void bytesTransferred(long totalBytesTransferred, int bytesTransferred,
									long streamSize) {
							}

							@Override
							public void bytesTransferred(CopyStreamEvent event) {
							}

						});
			} catch (CopyStreamException e) {
				throw e;
			} finally {
				try {
					destinationOutputStream.close();
				} catch (IOException e) {
					// closing ends the transfer, so its failure is the upload's
					throw e;
				}
			}
		} catch (FileSystemException e) {
			throw e;
		}

	}

	/**
	 * Writes the content of one file to the content of another file.
	 *
	 * @param sourceFile      The source file.
	 * @param destinationFile The destination file.
	 * @param progressMonitor Listener notified of the copy progress.
	 * @throws IOException If an error occurs.
	 */
	public static void writeContent(FileObject sourceFile, FileObject destinationFile,
			CopyStreamListener progressMonitor) throws IOException {
		// The nested finally blocks close the output before the input, and both still close when
		// the copy throws.
		InputStream sourceFileIn = sourceFile.getContent().getInputStream();
		try {
			OutputStream destinationFileOut = destinationFile.getContent().getOutputStream();
			try {
				Util.copyStream(sourceFileIn, destinationFileOut, 8192,
						sourceFile.getContent().getSize(), progressMonitor);
			} finally {
				destinationFileOut.close();
			}
		} finally {
			sourceFileIn.close();
		}
	}

	/**
	 * Returns 0 when the file cannot be read, which looks the same as an empty file.
	 */
	public long getSizeInBytes(String fileName) {
		long size = 0;
		try {
			FileObject sourceFile = remoteCWD.resolveFile(fileName);
			size = sourceFile.getContent().getSize();
		} catch (FileSystemException e) {
			e.printStackTrace();
		}
		return size;
	}

	public IRemoteFile resolveRemoteFile(String relPath) throws IOException {
		return resolveRemoteFile(relPath, false);
	}

	/**
	 * With isRel the path resolves against the working folder, otherwise against the root. The
	 * one-argument form passes false, so its path is resolved from the root.
	 */
	public IRemoteFile resolveRemoteFile(String path, boolean isRel) throws IOException {

		try {
			if (isRel) {
				FileObject fileObject = this.remoteCWD.resolveFile(path);
				return new RemoteFileImpl(fileObject);
			}
			FileObject fileObject = this.remoteRootFolder.resolveFile(path);
			return new RemoteFileImpl(fileObject);
		} catch (FileSystemException e) {
			throw new IOException("Can not locate file : " + path, e);
		}
	}

	/**
	 * The path goes straight to fileSystemManager, so it may be a local path or any URI the
	 * manager accepts.
	 */
	public ILocalFile resolveLocalFile(String path) throws IOException {

		try {
			return new LocalFileImpl(this.fileSystemManager.resolveFile(path));
		} catch (FileSystemException e) {
			throw new IOException("Can not locate file : " + path, e);
		}
	}

	/**
	 * Sorts the list in place by getName, ignoring case.
	 */
	public void sortFiles(ArrayList<RemoteFileImpl> listFiles) {
		Collections.sort(listFiles, new Comparator<RemoteFileImpl>() {
			public int compare(RemoteFileImpl arg0, RemoteFileImpl arg1) {
				return arg0.getName().compareToIgnoreCase(arg1.getName());
			}
		});
	}

	/**
	 * Stays true unless checkIfRooted sees that "/" resolves somewhere other than the starting
	 * folder.
	 */
	boolean is_chRooted = true;
	UserLoginInfo activeLogin;

	public boolean isChRooted() {
		return is_chRooted;
	}

	public boolean isDirectory(String ftpFile) {
		return false;
	}

	/**
	 * Records the starting path, changes to "/" and compares the two paths. For example, a home of
	 * /home/u against a "/" of / means the user can leave home, so the flag becomes false. It then
	 * changes back to the starting path, which may post working-directory events.
	 */
	public boolean checkIfRooted() {
		is_chRooted = true;
		String replyStr_default = getWorkingDirectory().getPath();
		System.out.println("ftpClient.printWorkingDirectory() =  " + replyStr_default);
		if (changeWorkingDirectory("/")) {
			String replyStr = getWorkingDirectory().getPath();
			System.out.println("After ftpClient.changeWorkingDirectory -> ftpClient.printWorkingDirectory() =  "
					+ replyStr);
			if (!replyStr_default.equals(replyStr)) {
				is_chRooted = false;
			}
		}
		changeWorkingDirectory(replyStr_default);
		return is_chRooted;
	}
}
