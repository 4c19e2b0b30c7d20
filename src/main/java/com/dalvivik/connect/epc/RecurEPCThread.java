/*
 * Daemon thread that repeatedly asks its listener to evaluate the stored items, sleeping one
 * interval before each pass until closeThread is called. The interval and the items can be
 * replaced while it runs, and the next pass picks them up.
 */
package com.dalvivik.connect.epc;

import com.dalvivik.connect.net.messages.common.IpcSiItem;
import com.dalvivik.mobileconnect.logging.Logger;

public class RecurEPCThread extends Thread {

	private final Logger mLogger;
	private static final String TAG = "RecurEPCThread";
	private boolean mContinueToRun = true;
	private RecurEPCListener mListener = null;
	private long mEPCInterval = 0; // interval in seconds between runs of
									// this thread
	private IpcSiItem[] mSiItems = null;

	public RecurEPCThread(RecurEPCListener mListener, long interval,
			IpcSiItem[] mSiItems) {

		super("RecurEPC-Thread");
		
		mLogger=Logger.getInstance();
		this.mListener = mListener;
		this.mEPCInterval = interval;
		this.mSiItems = mSiItems;
		setDaemon(true);
	}

	public long getEPCInterval() {
		return mEPCInterval;
	}

	public void setEPCInterval(long mEPCInterval) {
		this.mEPCInterval = mEPCInterval;
	}

	public IpcSiItem[] getSiItems() {
		return mSiItems;
	}

	public void setSiItems(IpcSiItem[] mSiItems) {
		this.mSiItems = mSiItems;
	}

	/**
	 * Clearing the flag ends the loop, and the interrupt wakes a sleeping thread so it can exit
	 * without waiting out the interval.
	 */
	public void closeThread() {
		mContinueToRun = false;
		interrupt();
	}

	public void run() {

		while (mContinueToRun) {

			try {
				// The interval is in seconds, so 30 sleeps 30000 ms, and the first evaluation
				// happens only after one full interval.
				sleep(mEPCInterval * 1000);

				mLogger.logInfo(TAG, "Running Recurring Interrogation");

				mListener.evaluateLiterals(true, mSiItems);

			} catch (Exception e) {
				// Any failure, including an interrupt or a listener exception, is logged and the
				// loop continues while the flag is still set.
				mLogger.logError(TAG, e);
			}

		}// while

	}// run()

}// RecurEPCThread()
