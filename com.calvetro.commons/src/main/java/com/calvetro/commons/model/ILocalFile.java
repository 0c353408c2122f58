package com.calvetro.commons.model;

/**
 * A file on the local side of a transfer.
 */
public interface ILocalFile {

	String getName();

	String getPath();
}
