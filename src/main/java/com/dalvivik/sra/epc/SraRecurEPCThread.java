/*
 * Runs the EPC check repeatedly on a background thread, sleeping a set number of seconds before
 * each call to SraEpcManager.checkEpc.
 */
package com.dalvivik.sra.epc;

import com.dalvivik.mobileconnect.logging.Logger;

public class SraRecurEPCThread extends Thread {
	private static final String TAG = "SraRecurEPCThread";
	private final Logger mLogger = Logger.getInstance();
	private long mEPCInterval;
	private SraEpcManager mEPCManager;
	private boolean mContinueToRun = true;
	
	public SraRecurEPCThread(SraEpcManager epcManager, long epcInterval) {
		mEPCInterval = epcInterval;
		mEPCManager = epcManager;
	}

	public long getEPCInterval() {
		return mEPCInterval;
	}

	public void setEPCInterval(long epcInterval) {
		mEPCInterval = epcInterval;
	}

	/**
	 * The interrupt wakes the thread from its sleep, so it stops without waiting out the interval.
	 */
	public void closeThread() {
		mContinueToRun = false;
		interrupt();
	}


	@Override
	public void run() {
		while(mContinueToRun) {
			try {
				// The interval is in seconds; a change made through setEPCInterval applies from
				// the next sleep.
				sleep(mEPCInterval*1000);
				mLogger.logInfo(TAG, "Running Recurring EPC check");
				mEPCManager.checkEpc();
			} catch (Exception e) {
				// Errors, including the interruption from closeThread, are logged and the loop
				// goes on; it ends only when the flag is cleared.
				mLogger.logError(TAG, e);
			}
		}
	}
}
