package com.calvetro.commons.ftpservice;

/**
 * An entry of a remote listing. The listing can hold the current folder (isCWD) and its parent
 * (isParent) as rows of their own.
 */
public interface IRemoteFile {

	String getName();

	/** The absolute path on the remote host. */
	String getPath();

	boolean isFolder();

	boolean isParent();

	boolean isCWD();
}
