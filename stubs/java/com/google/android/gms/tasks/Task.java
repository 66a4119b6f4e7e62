// Stand-in for the Google Play services Tasks API (not available here): the result of work running
// on another thread, completed once.
package com.google.android.gms.tasks;

import java.util.concurrent.CountDownLatch;

public class Task<TResult> {
	final CountDownLatch done = new CountDownLatch(1);
	TResult result;
	Exception exception;

	Task() {
	}

	void complete(TResult result, Exception exception) {
		this.result = result;
		this.exception = exception;
		done.countDown();
	}

	public boolean isSuccessful() {
		return done.getCount() == 0 && exception == null;
	}
}
