package com.calvetro.ftpservice.internal;

import com.calvetro.commons.ftpservice.IRemoteFile;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public class RemoteFileImpl implements IRemoteFile {

	final FileObject fileObject;

	public RemoteFileImpl(FileObject fileObject) {
		this.fileObject = fileObject;
	}

	@Override
	public String getName() {
		return fileObject.getName().getBaseName();
	}

	@Override
	public String getPath() {
		return fileObject.getName().getPath();
	}

	@Override
	public boolean isFolder() {
		try {
			return fileObject.isFolder();
		} catch (FileSystemException e) {
			return false;
		}
	}

	@Override
	public boolean isParent() {
		return false;
	}

	@Override
	public boolean isCWD() {
		return false;
	}
}
