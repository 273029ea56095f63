/*
 * A static front end for starting activities. Each static method logs the request and hands it to
 * the matching abstract Impl method of one shared instance, built once as a QueuedActivityStarter.
 * ActivityRegistry calls transitionDone when an activity reaches the top. The start methods return
 * an IntentFuture for the started activity.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities.management;

import android.app.Activity;
import android.content.Intent;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;

public abstract class ActivityStarter {
	private static final String TAG         		 = "MrX lifecycle";
	/**
	 * Built at class load and never replaced, so getInstance always returns this one object.
	 */
	private static ActivityStarter instance = new QueuedActivityStarter();
	
	protected ActivityStarter( ) { }
	
	public static ActivityStarter getInstance() {
		return instance;
	}
	
	public static IntentFuture startActivityFromBackground(Intent intent) {
		SyGoLog.d(TAG, "startActivityFromBackground(intent: " + Utils.generateActivityString(intent) + ")");
		return getInstance().startActivityFromBackgroundImpl(intent);
	}
	
	public static IntentFuture startActivity(Activity parent, Intent intent) {
		// parent.getClass() is called for the log line, so parent must be non-null before the call
		// is handed on.
		SyGoLog.d(TAG, "startActivity(parent: " + parent.getClass().getSimpleName() + ", intent: " + Utils.generateActivityString(intent) + ")");
		return getInstance().startActivityImpl(parent, intent);
	}
	
	public static IntentFuture startActivityForResult(Activity parent, Intent intent, int requestCode) {
		SyGoLog.d(TAG, "startActivityForResult(parent: " + parent.getClass().getSimpleName() + ", intent: " + Utils.generateActivityString(intent) + ", requestCode: " + requestCode + ")");
		return getInstance().startActivityForResultImpl(parent, intent, requestCode);
	}
	
	public static void clearQueue() {
		SyGoLog.d(TAG, "Clearing queue of activities to start");
		getInstance().clearQueueImpl();
	} 
	
	public static void transitionDone() {
		SyGoLog.i(TAG, "Last transition is done");
		getInstance().transitionDoneImpl();
	}
	
	public static void lockTransitions() {
		getInstance().lockTransitionsImpl();
	}
	
	public static void releaseTransitionsLock() {
		// The thread is captured only for the log line, which is written after the release.
		Thread cur = Thread.currentThread();
		getInstance().releaseTransitionsLockImpl();
		SyGoLog.d(TAG, "Thread " + cur.getName() + "@" + cur.getId() + " released transition lock");
	}
	
	/**
	 * Subclasses supply the behaviour. Each static method above calls exactly one of these.
	 */
	public abstract IntentFuture startActivityFromBackgroundImpl(Intent intent);
	public abstract IntentFuture startActivityImpl(Activity parent, Intent intent);
	public abstract IntentFuture startActivityForResultImpl(Activity parent, Intent intent, int requestCode);
	public abstract void clearQueueImpl();
	public abstract void transitionDoneImpl();
	public abstract void lockTransitionsImpl();
	public abstract void releaseTransitionsLockImpl();
	
}
