package com.calvetro.ui.status;

import org.eclipse.swt.graphics.Image;

/**
 * StatusLineRegion reads these package fields directly; isError picks the error line, and a null
 * image means text only.
 */
public class StatusMsg {
	//Message text
	String msg;
	//Message image
	Image image;
	/** Whether this a normal status message or an error */
	boolean isError=false;
	
	public StatusMsg(String msg) {
		this.msg = msg;
	}
	
	public StatusMsg(String msg, Image image) {
		this.msg = msg;
		this.image = image;
	}
	
	public void setIsError(boolean isError ) {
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
