package com.calvetro.ui.ftpqueue;

/**
 * The finished, stopped and failed file transfers, in the same table as the active ones.
 */
public class DoneTransfersView extends ActiveTransfersView {
}
