/*
 * A static facade that forwards each call to every logger in the current array, in array order; by
 * default the array holds a single SyGoDDMSLogger.
 */
package edu.soldedor.cs.amoga.mrx.android.helpers;

public class SyGoLog {
    private static SyGoLogger[] loggers = { new SyGoDDMSLogger() };

    public static SyGoLogger[] getLoggers() {
	return loggers;
    }

    /**
     * Log an error
     * 
     * @param tag
     * @param message
     * @param th
     */
    public static void e(String tag, String message, Throwable th) {
	for (SyGoLogger logger : loggers) {
	    logger.e(tag, message, th);
	}
    }

    /**
     * Log an error
     * 
     * @param tag
     * @param message
     */
    public static void e(String tag, String message) {
	for (SyGoLogger logger : loggers) {
	    logger.e(tag, message);
	}
    }

    public static void w(String tag, String message) {
	for (SyGoLogger logger : loggers) {
	    logger.w(tag, message);
	}
    }

    public static void i(String tag, String message) {
	for (SyGoLogger logger : loggers) {
	    logger.i(tag, message);
	}
    }

    public static void d(String tag, String message) {
	for (SyGoLogger logger : loggers) {
	    logger.d(tag, message);
	}
    }

    public static void v(String tag, String message) {
	for (SyGoLogger logger : loggers) {
	    logger.v(tag, message);
	}
    }

    /**
     * Replaces the whole array by reference, so later edits to the passed array change logging and
     * an empty array silences it. It must not be null, because every for-each loop here
     * dereferences it.
     */
    public static void setLoggers(SyGoLogger[] syGoLoggers) {
	loggers = syGoLoggers;
    }
}
