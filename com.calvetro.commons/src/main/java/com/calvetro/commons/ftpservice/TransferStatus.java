package com.calvetro.commons.ftpservice;

public enum TransferStatus {
	WAITING, RUNNING, STOPED, FINISHED, ERROR
}
