/*
 * Singleton store that tests read to check what the app did: the results of finished activities,
 * keyed by an activity string, plus the last toast text, the last displayed message intent and the
 * last shown alert dialog. If setFileLogging(true) is called before getInstance, getInstance opens
 * a timestamped log file; addResult and writeToLogfile append to it and shutdown closes it. The
 * writer is buffered, so lines reach the file only when the buffer fills or on shutdown.
 */
package edu.soldedor.cs.amoga.mrx.android.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Test database recording activity results, dialogs and log output for tests.
 * 
 */
public class TestDatabase {
	
	private static String mName = "MrX " + TestDatabase.class.getSimpleName();
	private static TestDatabase testdb;
	private static BufferedWriter out;
	/**
	 * Shared format returned by getDateFormat; it uses the default time zone, and kk gives hours
	 * from 1 to 24.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd kk:mm:ss");
	/**
	 * getInstance reads this flag only while it has no writer, so enabling it later takes effect
	 * at the next getInstance call.
	 */
	private static boolean fileLogging = false;
	
	/**
	 * Keyed by activity string; every access is synchronized on this map.
	 */
	private Map<String, Result> results = new HashMap<String, Result>();
	private String toaster;
	private Intent lastDisplayedMessage;
	private AlertDialog lastDisplayedAlertDialog;
	
	/**
	 * Singleton access; opens the log file if file logging is enabled and no writer exists yet
	 */
	public static synchronized TestDatabase getInstance() {
		if (testdb == null)
			testdb = new TestDatabase();
		// If an earlier attempt to open the file failed, out is still null and this call tries
		// again.
		if (fileLogging && out == null) {
			File root = Environment.getExternalStorageDirectory();
			// Falls back to the data directory when external storage is not writable.
			if (!root.canWrite())
				root = Environment.getDataDirectory();
			File dir = new File(root.getAbsolutePath() + "/MrXTestResults");
			dir.mkdir();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-kkmmss");
			sdf.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
			Date current = GregorianCalendar.getInstance(TimeZone.getTimeZone("Europe/Berlin")).getTime();
			// The name carries a Berlin-time stamp in the pattern yyyyMMdd-kkmmss, and the file is
			// opened in append mode.
			File logFile = new File(dir, "MrXTestDatabase_" + sdf.format(current) + ".tdb");
			FileWriter logWriter;
			try {
				logWriter = new FileWriter(logFile, true);
				// Buffer of 5000 characters; nothing is flushed before it fills or shutdown closes
				// the writer.
				out = new BufferedWriter(logWriter, 5000);
				SyGoLog.i(mName, "TestDatabase is up and running!");
			} catch (FileNotFoundException e) {
				SyGoLog.e(mName, "TestDatabase initialization failure!");
			} catch (IOException e) {
				SyGoLog.e(mName, "TestDatabase initialization failure!");
			}
		}
		return testdb;
	}
	
	/**
	 * Inserts a test result
	 * @param activityName The unique activity string the result belongs to
	 * @param resultCode The result code
	 * @param data The result's additional data (can be null)
	 */
	public void addResult(String activityName, int resultCode, Intent data) {
		synchronized (results) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd kk:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
		Date current = GregorianCalendar.getInstance(TimeZone.getTimeZone("Europe/Berlin")).getTime();
		// A second result for the same activity name replaces the first.
		results.put(activityName, new Result(resultCode, data));
		
		String extraString = "";
		if (data != null && data.getExtras() != null) {
			int keyCount = data.getExtras().keySet().size();
			int i = 1;
			// Joins extras as "key: value" lines with no trailing newline, e.g. a=1 and b=x give
			// "a: 1\nb: x"; with no Intent or no extras the text is "no extras".
			for (String key : data.getExtras().keySet()) {
				if (i == keyCount)
					extraString += key + ": " + String.valueOf(data.getExtras().get(key));
				else
					extraString += key + ": " + String.valueOf(data.getExtras().get(key)) + "\n";
				i++;
			}
		} else
			extraString = "no extras";
		
		String strResultCode;
		// Maps the standard Activity codes (0 canceled, -1 OK, 1 first user) to names; any other
		// code is printed as a number.
		if (resultCode == Activity.RESULT_CANCELED)
			strResultCode = "RESULT_CANCELED";
		else if (resultCode == Activity.RESULT_FIRST_USER)
			strResultCode = "RESULT_FIRST_USER";
		else if (resultCode == Activity.RESULT_OK)
			strResultCode = "RESULT_OK";
		else
			strResultCode = Integer.toString(resultCode);
		
		String resultLog = "Result for <<" + activityName + ">>:\n\t" + extraString + "\n\tresultCode: " + strResultCode;
		SyGoLog.v(mName, resultLog);
		
		if (fileLogging && out != null) {
			try {
				// Each entry gets a Berlin-time prefix and a trailing newline.
				out.write(sdf.format(current) + " " + resultLog + "\n");
			} catch (IOException e) {
				SyGoLog.e(mName, "Couldn't write to logfile!");
			}
		}
		}	
	}
	
	/**
	 * Returns a test result
	 * @return the test result returned by a prior created activity (differentiated by the unique activityString).
	 */
	public Result getResult(String activityName) {
		synchronized (results) {
			// Null when no result was stored under this name or the result was removed.
			return results.get(activityName);
		}
	}
	
	/**
	 * Removes one test result from the database.
	 * @param activityName the unique activityString from the activity whose result should be removed. 
	 */
	public void removeResult(String activityName) {
		synchronized (results) {
			results.remove(activityName);
		}
	}
	
	/**
	 * Holds a result code and its optional Intent; both are set only in the constructor.
	 */
	public class Result {
		private Intent data;
		private int resultCode;
		
		public Result(int resultCode, Intent data) {
			this.data = data;
			this.resultCode = resultCode;
		}
		
		public Intent getData() {
			return data;
		}
		
		public int getResultCode() {
			return resultCode;	
		}
	}
	
	public void shutdown() {
		if (fileLogging) {
			if (out != null)
				try {
					// close flushes the buffered lines to the file.
					out.close();
					SyGoLog.i(mName, "Logfile successfully written! Goodbye!");
				} catch (IOException e) {
					SyGoLog.e(mName, "Logfile writer couldn't be closed!");
				}
				else
					SyGoLog.e(mName, "No access to Logfile writer!");
		} else
			SyGoLog.i(mName, "No logfile written! Goodbye!");
	}

	/**
	 * Writes the text as given, with no newline added, and prepends a Berlin-time stamp and a
	 * space when currentDate is true; it does nothing unless file logging is on and the writer is
	 * open.
	 */
	public void writeToLogfile(String text, boolean currentDate) {
		if (fileLogging && out != null)
			try {
				if (currentDate) {
					SimpleDateFormat sdf = new SimpleDateFormat("MM-dd kk:mm:ss");
					sdf.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
					Date current = GregorianCalendar.getInstance(TimeZone.getTimeZone("Europe/Berlin")).getTime();
					text = sdf.format(current) + " " + text;
					out.write(text);
				} else
					out.write(text);
			} catch (IOException e) {
				SyGoLog.e(mName, "Couldn't write to logfile!");
			}
	}

	public SimpleDateFormat getDateFormat() {
		return sdf;
	}

	public static boolean isFileLogging() {
		return fileLogging;
	}

	public static void setFileLogging(boolean fileLogging) {
		TestDatabase.fileLogging = fileLogging;
	}

	public String getToaster() {
		return toaster;
	}

	public void setToaster(String toastText) {
		toaster = toastText;
	}

	public Intent getLastDisplayedMessage() {
		return lastDisplayedMessage;
	}
	
	public void setLastDisplayedMessage(Intent lastDisplayedMessage) {
		this.lastDisplayedMessage = lastDisplayedMessage;
	}
	
	public void setLastDisplayedAlertDialog(AlertDialog dialog) {
		lastDisplayedAlertDialog = dialog;
	}

	public AlertDialog getLastDisplayedAlertDialog() {
		return lastDisplayedAlertDialog;
	}
}
