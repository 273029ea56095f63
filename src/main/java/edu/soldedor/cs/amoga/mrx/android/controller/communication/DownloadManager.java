/*
 * Downloads named files from a resource server into the app's private file storage on a thread
 * pool, merging requests for the same file and path so one download serves all callers. Each
 * request is tracked as a FileInfo in a shared list guarded by scheduleLock; a worker retries
 * failed downloads until success or TIMES_TO_RETRY_DOWNLOAD failures, then runs every callback
 * registered for that file and drops it from the list. Callbacks read the outcome through
 * DownloadRunnable.success(). Changing the server interrupts all workers and restarts the pending
 * files against the new base path.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import android.content.Context;

import edu.soldedor.cs.amoga.mrx.android.Constants;
import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadManager implements Constants {
	
	private static final String TAG = "MrX " + DownloadManager.class.getSimpleName();
	
	private static DownloadManager instance;
	
	public static synchronized DownloadManager getInstance() {
		if(instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}
	
	private ExecutorService pool = Executors.newCachedThreadPool(); 

	private List<FileInfo> filesDownloading = new ArrayList<FileInfo>();
	private String serverURL = null;
	private ReentrantLock scheduleLock = new ReentrantLock();
	
	private DownloadManager() {
		// The base URL is read once from persisted server settings; only changeServerURL replaces
		// it afterwards.
		serverURL = PersistedData.getInstance().getServerSettings().getResourceServer(); 
	}
	
	public boolean downloadFromServer(String filename, DownloadRunnable toRun) {
		/**
		 * Data location at: /data/data/[package name]/files
		 * own app data: /data/data/edu.soldedor.cs.amoga.mrx.android/files
		 */
		boolean alreadyDownloading = false;
		try {
			scheduleLock.lock();
			FileInfo fileInfo = new FileInfo(serverURL, filename, toRun);
			// FileInfo equality compares filename and base path only, so a second request for the
			// same file joins the pending download and the method returns true.
			if (filesDownloading.contains(fileInfo)) {
				alreadyDownloading = true;
				filesDownloading.get(filesDownloading.indexOf(fileInfo)).addRunnable(toRun);
			} else {
				SyGoLog.d(TAG, "Scheduled file " + filename + " for download from server " + serverURL);
				filesDownloading.add(fileInfo);
				// scheduleLock is reentrant, so scheduleDownload can take it again while it is
				// held here.
				scheduleDownload(fileInfo);
			}
			
		} finally {
			scheduleLock.unlock();
		}
		return alreadyDownloading;
	}
	
	/**
	 * Runs the callbacks in order on the worker thread that finished the download, while that
	 * worker holds scheduleLock.
	 */
	private void runSubmittedRunnable(FileInfo info) {
		for(Runnable r : info.runnables) {
			r.run();
		}
	}
	
	public void changeServerURL(String serverURL) {
		scheduleLock.lock();
		
		this.serverURL = serverURL;
		// Stop all current downloads
		stopAllDownloads();
		// and start them again with new path
		for(FileInfo info : filesDownloading) {
			// Each pending file gets the new base path and a fresh worker; its retry count and
			// callbacks are kept.
			renewFilePath(serverURL, info);
			scheduleDownload(info);
		}
		
		scheduleLock.unlock();
	}
	
	private void renewFilePath(String serverURL, FileInfo info) {
		// Ensures the stored base path ends in a slash, e.g. "res" becomes "res/".
		if(serverURL.charAt(serverURL.length() - 1) == '/') {
			info.pathToFile = serverURL;
		} else {
			info.pathToFile = serverURL + "/";
		}
	}
	
	private void scheduleDownload(FileInfo info) {
		scheduleLock.lock();
		
		pool.execute(new DownloaderRunnable(info));
		
		scheduleLock.unlock();
	}
	
	private void stopAllDownloads() {
		// shutdownNow interrupts running workers, which then stop without retrying or running
		// callbacks; a new pool replaces the old one because a shut-down executor accepts no new
		// tasks.
		pool.shutdownNow();
		try {
			pool.awaitTermination(500L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {}
		pool = Executors.newCachedThreadPool();
	}
	
	private class DownloaderRunnable implements Runnable {
		
		private FileInfo info;
		
		private DownloaderRunnable(FileInfo info) {
			this.info = info;
		}
		
		@Override
		public void run() {
			try {
				SyGoLog.d(TAG, "Downloading file " + info.filename + " from server " + info.pathToFile);
				URL serverURL;
				if (info.pathToFile.charAt(info.pathToFile.length() -1) == '/') {
					serverURL = new URL(info.pathToFile + info.filename);
				} else {
					serverURL = new URL(info.pathToFile + "/" + info.filename);
				}
				URLConnection serverConnection = serverURL.openConnection();
				BufferedInputStream in = new BufferedInputStream(serverConnection.getInputStream());
				FileOutputStream out = MrXApplication.getInstance().openFileOutput(info.filename, Context.MODE_PRIVATE);
				BufferedOutputStream bout = new BufferedOutputStream(out, 512);
				
				byte[] data = new byte[512];
				int readBytes;
				// Between 512-byte chunks the worker checks for interruption and deletes the
				// partly written file.
				while((readBytes = in.read(data, 0, 512)) >= 0) {
					bout.write(data, 0, readBytes);
					if(Thread.currentThread().isInterrupted()) {
						bout.close();
						MrXApplication.getInstance().deleteFile(info.filename);
						break;
					}
				}
				
				bout.close();
				in.close();
				
				if(!Thread.currentThread().isInterrupted()) {
					// the download wasn't interrupted prematurely
					info.success = true;
				}
				
				SyGoLog.d(TAG, "Finished downloading file " + info.filename + " from server " + info.pathToFile);
			} catch (IOException e) {
				SyGoLog.d(TAG, "Failed to download file " + info.filename + " form server " + info.pathToFile);
				info.success = false;
				info.timesRetried++;
			} finally {
				// If not interrupted reschedule if download failed, else run submitted runnables
				if(!Thread.currentThread().isInterrupted()) {
					// E.g. with a limit of 3, a file that fails every time is tried three times
					// before its callbacks run with success() false.
					boolean terminateRetries = info.success || info.timesRetried >= TIMES_TO_RETRY_DOWNLOAD;
					if(!terminateRetries) {
						scheduleDownload(info);
					} else {
						scheduleLock.lock();
						runSubmittedRunnable(info);
						filesDownloading.remove(info);
						scheduleLock.unlock();
					}
				}
			}
		}
	}
	
	private class FileInfo {
		public Boolean success = false;
		public String filename;
		public String pathToFile;
		public int timesRetried = 0;
		private List<DownloadRunnable> runnables = new ArrayList<DownloadRunnable>();
		
		public FileInfo(String pathToFile, String filename, DownloadRunnable toRun) {
			this.filename = filename;
			this.pathToFile = pathToFile;
			toRun.setInfo(this);
			runnables.add(toRun);
		}
		
		@Override
		public boolean equals(Object o) {
			if(o instanceof FileInfo) {
				FileInfo other = (FileInfo)o;
				if(other.filename.equals(this.filename) && other.pathToFile.equals(this.pathToFile)) {
					return true;
				}
			}
			return false;
		}
		
		private void addRunnable(DownloadRunnable toRun) {
			toRun.setInfo(this);
			runnables.add(toRun);
		}
		
	}
	
	/**
	 * Callback base class; the manager attaches it to the file's FileInfo when it is registered,
	 * and success() stays false until a download finishes.
	 */
	public static abstract class DownloadRunnable implements Runnable {
		private FileInfo info;
		
		public boolean success() {
			return info != null ? info.success : false;
		}
		
		private void setInfo(FileInfo info) {
			this.info = info;
		}
	}
}
