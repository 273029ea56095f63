package edu.soldedor.cs.amoga.mrx.android.helpers;

/**
 * A destination of the log messages of SyGoLog.
 */
public interface SyGoLogger {

	/**
	 * One method per android.util.Log level, named as there.
	 */
	void d(String tag, String message);

	void e(String tag, String message, Throwable th);

	void e(String tag, String message);

	void i(String tag, String message);

	void v(String tag, String message);

	void w(String tag, String message);
}
