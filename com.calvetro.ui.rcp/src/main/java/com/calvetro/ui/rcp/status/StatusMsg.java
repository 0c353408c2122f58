/*
 * Mutable holder for one status entry: its text, an optional image, and an error flag that starts
 * false. StatusLineRegion reads these fields directly.
 */
package com.calvetro.ui.rcp.status;

import org.eclipse.swt.graphics.Image;

public class StatusMsg {

	String msg;
	Image image;

	boolean isError = false;

	public StatusMsg(String msg) {
		this.msg = msg;
	}

	public StatusMsg(String msg, Image image) {
		this.msg = msg;
		this.image = image;
	}

	public void setIsError(boolean isError) {
		this.isError = isError;
	}

	public boolean isError() {
		return isError;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void setMessage(String message) {
		this.msg = message;
	}

}
