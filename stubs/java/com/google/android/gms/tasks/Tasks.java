// Stand-in for the Google Play services Tasks API (not available here): runs work as a Task and
// waits for one.
package com.google.android.gms.tasks;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
	private Tasks() {
	}

	public static <TResult> Task<TResult> call(Executor executor, final Callable<TResult> callable) {
		final Task<TResult> task = new Task<>();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.complete(callable.call(), null);
				} catch (Exception e) {
					task.complete(null, e);
				}
			}
		});
		return task;
	}

	/**
	 * Blocks until the task completes; must not run on the main thread.
	 */
	public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
			throws ExecutionException, InterruptedException, TimeoutException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Must not be called on the main application thread");
		}
		if (!task.done.await(timeout, unit)) {
			throw new TimeoutException("Timed out waiting for Task");
		}
		if (task.exception != null) {
			throw new ExecutionException(task.exception);
		}
		return task.result;
	}
}
