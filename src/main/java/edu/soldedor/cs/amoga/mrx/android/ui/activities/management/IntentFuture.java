/*
 * Wraps an optional Future of the started activity and falls back to local flags until setFuture
 * is called. Without a future, get returns null, isDone is false and cancel only records itself.
 * It also carries a scheduled flag that callers set.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities.management;

import android.app.Activity;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class IntentFuture {
	public void setFuture(Future<Activity> future) {
		this.future = future;
	}
	/**
	 * Without a future, cancel always succeeds. Otherwise the result is whatever the future's
	 * cancel returns.
	 */
	public boolean cancel(boolean interrupt) {
		if(future == null) {
			isCanceled = true;
		} else {
			isCanceled = future.cancel(interrupt);
		}
		return isCanceled;
	}
	public Activity get() throws InterruptedException, ExecutionException {
		return future == null ? null : future.get();
	}
	public Activity get(long time, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return future == null ? null : future.get(time,unit);
	}
	public boolean isCancelled() {
		// Without a future this is the flag recorded by cancel. With one, the future's own state
		// is used.
		return future == null ? isCanceled ? true : false : future.isCancelled();
	}
	public boolean isDone() {
		return future == null ? false : future.isDone();
	}
	public boolean isScheduled() {
		return isScheduled;
	}
	public void setScheduled(boolean isScheduled) {
		this.isScheduled = isScheduled;
	}
	private Future<Activity> future = null;
	private boolean isScheduled = false;
	private boolean isCanceled = false;
}
