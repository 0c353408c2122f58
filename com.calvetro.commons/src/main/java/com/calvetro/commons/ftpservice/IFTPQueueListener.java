package com.calvetro.commons.ftpservice;

/**
 * Something that follows the transfer queue. The queue's changes reach it as TRANSFER_JOB/* and
 * TRANSFER_FILE/* events of the event broker.
 */
public interface IFTPQueueListener {
}
