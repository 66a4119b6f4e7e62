/*
 * Runs an executor under a fresh ticket and retries it on failure, waiting longer after each
 * failure. Failures reported with an older ticket are ignored.
 */
package com.cyridor.util;

import android.os.Handler;

public class RetryRunner {

	public static interface Executor {
		void run(Integer ticket);
	}
	
	Executor mExecutor;
	Handler mHandler;
	int mTicket = 0;
	int mFails = 0;
	static final long[] sRetryWait = {500, 500, 1000, 5000, 30000, 60000};
	
	public RetryRunner(Executor executor, Handler handler){
		mExecutor = executor;
		mHandler = handler;
	}

	public void execute(){
		mFails = 0;
		mExecutor.run(++mTicket);
	}
	
	public void onFailed(final Integer ticket){
		if(ticket == mTicket){
			mFails++;
			// mFails is incremented first, so the first failure waits 500 ms and the third waits
			// 5000 ms. The fifth and later failures are capped at the last entry, 60000 ms.
			int index = Math.min(mFails, sRetryWait.length-1);
			long wait = sRetryWait[index];
			System.out.println("Request failed, trying again in: " + wait + "ms");
			mHandler.postDelayed(new Runnable() {
				public void run() {
					// This is checked again after the wait, so calling execute in the meantime
					// cancels the pending retry.
					if(ticket == mTicket)
						mExecutor.run(ticket);
				}
			}, wait);
		}
	}
}
