/*
 * Appends timestamped log lines to a text file, on external storage when it can be written and
 * otherwise in the app's private internal files. The constructor looks for an existing file of the
 * given name in both places. If none is found on external storage, it creates one headed by a
 * version line, and the writeToSD flag it leaves decides where every later write goes. Each level
 * method formats one line, then opens, appends to and closes the file per call, and reports write
 * failures through SyGoLog.
 */
package edu.soldedor.cs.amoga.mrx.android.helpers;

import android.content.Context;
import android.os.Environment;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class SyGoFileLogger implements SyGoLogger {

	private static final String newLine = "\r\n";
	private static final String VERBOSE = "V ";
	private static final String WARNING = "W ";
	private static final String INFO = "I ";
	private static final String DEBUG = "D ";
	private static final String ERROR = "E ";
	private static final String mName = "MrX " + SyGoFileLogger.class.getSimpleName();
	private Context context;
	private SimpleDateFormat format;
	private String logFileName;
	private boolean logCreatedOnDevice = false;
	private boolean logCreatedOnSDCard = false;
	private boolean writeToSD;
	/**
	 * The buffer size for each per-call writer; every write closes its writer, so nothing stays
	 * buffered between calls.
	 */
	private static final int BUFFER_SIZE = 5000;

	public SyGoFileLogger(Context c, String logFileName) {
		this.context = c;
		// Hours, minutes, seconds and milliseconds, all separated by colons, with no date part.
		this.format = new SimpleDateFormat("HH:mm:ss:SSS");
		this.format.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
		this.logFileName = logFileName;

		// Check if the log file already exists
		// First on device
		String[] files = this.context.fileList();
		int i;
		// A match among the app's internal files marks the device log as present, which stops
		// createLogfile from writing the header again there.
		for (i = 0; i < files.length; i++) {
			if (files[i].equals(logFileName)) {
				logCreatedOnDevice = true;
			}
		}

		File root = Environment.getExternalStorageDirectory();

		// Then on SDCard
		String[] sdFiles = root.list();
		for (i = 0; sdFiles != null && i < sdFiles.length; i++) {
			if (sdFiles[i].equals(logFileName)) {
				logCreatedOnSDCard = true;
			}
			// This runs on every iteration, so writeToSD becomes true whenever the root lists at
			// least one entry, whether or not the log file is among them; a null listing leaves it
			// false.
			writeToSD = true;
		}

		// If there is no logfile on the SD card yet, create one
		if (!logCreatedOnSDCard) {

			// Reached only when no log was found on external storage. createLogfile then picks the
			// target and may set writeToSD to false; a failure here is only logged and leaves the
			// flags as they were.
			try {
				createLogfile(logFileName);
			} catch (FileNotFoundException e) {
				SyGoLog.e(mName, "Could not create logfile", e);
			} catch (IOException e) {
				SyGoLog.e(mName, "Could not create logfile", e);
			}
		}
	}

	/**
	 * Create the file on either the internal storage on the device or
	 * preferably on the SDCARD
	 * 
	 * @param logFileName
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void createLogfile(String logFileName)
			throws FileNotFoundException, IOException {

		File root = Environment.getExternalStorageDirectory();
		// The header line is the version name, a space, the internal version and a colon.
		String versionString = context.getString(R.string.version_name)
				+ " " 
				+ MrXApplication.getInternalVersion()
				+ ":";
		if (root.canWrite()) {
			SyGoLog.i(mName, "Logging to SD card");
			writeToSD = true;
			File logFile = new File(root, logFileName);
			FileWriter logWriter = new FileWriter(logFile);
			BufferedWriter out = new BufferedWriter(logWriter);
			out.write(versionString + newLine);
			out.close();
			logCreatedOnSDCard = true;
		} else {
			SyGoLog.i(mName, "Logging to local dir");
			writeToSD = false;
			// An existing internal log is kept as it is, because opening it with MODE_PRIVATE
			// would truncate it when the header is written.
			if (!logCreatedOnDevice) {
				FileOutputStream fout= context.openFileOutput(logFileName,
						Context.MODE_PRIVATE);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fout));
				bw.write(versionString + newLine);
				bw.flush();
				bw.close();
				fout.close();
				logCreatedOnDevice = true;
			}
		}

	}

	/**
	 * The level methods differ only in their prefix constant; an IOException while writing goes to
	 * SyGoLog.e with the tag and message and is not rethrown.
	 */
	@Override
	public void d(String tag, String message) {
		try {
			writeToLogfile(createLogString(DEBUG, tag, message));
		} catch (IOException e) {
			SyGoLog.e(mName,
					"Error writing to log: Tag: " + tag + " Message: "
							+ message, e);
		}

	}

	@Override
	public void e(String tag, String message, Throwable th) {
		try {
			writeToLogfile(createLogString(ERROR, tag, message, th));
		} catch (IOException e) {
			SyGoLog.e(mName,
					"Error writing to log: Tag: " + tag + " Message: "
							+ message, e);
		}

	}

	@Override
	public void e(String tag, String message) {
		try {
			writeToLogfile(createLogString(ERROR, tag, message));
		} catch (IOException e) {
			SyGoLog.e(mName,
					"Error writing to log: Tag: " + tag + " Message: "
							+ message, e);
		}

	}

	@Override
	public void i(String tag, String message) {
		try {
			writeToLogfile(createLogString(INFO, tag, message));
		} catch (IOException e) {
			SyGoLog.e(mName,
					"Error writing to log: Tag: " + tag + " Message: "
							+ message, e);
		}
	}

	@Override
	public void v(String tag, String message) {
		try {
			writeToLogfile(createLogString(VERBOSE, tag, message));
		} catch (IOException e) {
			SyGoLog.e(mName,
					"Error writing to log: Tag: " + tag + " Message: "
							+ message, e);
		}
	}

	@Override
	public void w(String tag, String message) {
		try {
			writeToLogfile(createLogString(WARNING, tag, message));
		} catch (IOException e) {
			SyGoLog.e(mName,
					"Error writing to log: Tag: " + tag + " Message: "
							+ message, e);
		}

	}

	/**
	 * Fields are separated by tabs: level INFO, tag "MrX Game" and message "started" at
	 * 13:05:07.042 give "I ", tab, "13:05:07:042", tab, "MrX Game", tab, "started".
	 */
	private String createLogString(String kind, String tag, String message) {
		String time = format.format(getCurrentTime());
		return kind + "\t" + time + "\t" + tag + "\t" + message;
	}

	private Date getCurrentTime() {
		return 
				GregorianCalendar.getInstance(TimeZone.getTimeZone("Europe/Berlin")).getTime();
	}

	/**
	 * Adds the throwable's message and its stack frames, as one bracketed comma list, on two more
	 * lines; th is dereferenced, so it has to be non-null.
	 */
	private String createLogString(String kind, String tag, String message,
			Throwable e) {
		String time = format.format(getCurrentTime());
		return kind + "\t" + time + "\t" + tag + "\t" + message + newLine
				+ e.getMessage() + newLine + Arrays.toString(e.getStackTrace());
	}

	/**
	 * Open an output stream and append message to the logfile
	 * 
	 * @param message
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void writeToLogfile(String message) throws FileNotFoundException,
			IOException {
		FileWriter logWriter;
		File root;
		BufferedWriter out;
		// The SD branch relies on FileWriter's append flag and on close to flush; the internal
		// branch uses MODE_APPEND and flushes before closing.
		if (writeToSD) {
			root = Environment.getExternalStorageDirectory();
			File logFile = new File(root, logFileName);
			logWriter = new FileWriter(logFile, true);
			out = new BufferedWriter(logWriter,BUFFER_SIZE);
			try {
				out.write(message + newLine);
			} finally {
				out.close();
			}
		} else {
			FileOutputStream foutAppend = context.openFileOutput(logFileName,
					Context.MODE_APPEND);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(foutAppend),BUFFER_SIZE);
			try {
				writer.write(message + newLine);
				writer.flush();
			} finally {
				writer.close();
			}
		}
	}

}
