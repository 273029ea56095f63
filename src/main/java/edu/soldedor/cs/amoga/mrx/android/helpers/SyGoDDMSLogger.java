/*
 * Implements SyGoLogger by passing each call straight to the matching android.util.Log method with
 * the same tag, message and, for the three-argument e, throwable, so messages appear in logcat.
 */
package edu.soldedor.cs.amoga.mrx.android.helpers;

import android.util.Log;

/**
 * Logs to the android system log (DDMS / logcat).
 */
public class SyGoDDMSLogger implements SyGoLogger {

	@Override
	public void d(String tag, String message) {
		Log.d(tag, message);
	}

	@Override
	public void e(String tag, String message, Throwable th) {
		Log.e(tag, message, th);
	}

	@Override
	public void e(String tag, String message) {
		Log.e(tag, message);
	}

	@Override
	public void i(String tag, String message) {
		Log.i(tag, message);
	}

	@Override
	public void v(String tag, String message) {
		Log.v(tag, message);
	}

	@Override
	public void w(String tag, String message) {
		Log.w(tag, message);
	}
}
