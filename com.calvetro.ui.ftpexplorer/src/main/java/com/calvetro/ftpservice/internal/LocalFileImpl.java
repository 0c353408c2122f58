package com.calvetro.ftpservice.internal;

import com.calvetro.commons.model.ILocalFile;

import org.apache.commons.vfs2.FileObject;

public class LocalFileImpl implements ILocalFile {

	final FileObject fileObject;

	public LocalFileImpl(FileObject fileObject) {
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
}
