/*
 * Tracks dialogs that are shown as activities started from the background, keyed by each
 * container's UID. displayDialog records the container and keeps the future of the started
 * activity. onDialogResult removes the entry and runs the chosen button's Runnable.
 * closeAllDialogs finishes or cancels each tracked activity and then empties the map.
 */
package edu.soldedor.cs.amoga.mrx.android.helpers;

import android.app.Activity;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.DialogContainer;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.IntentFuture;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class BackgroundDialogStarter {
    private static final String TAG = "MrX lifecycle";

    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way to reach it.
     */
    private static BackgroundDialogStarter instance = new BackgroundDialogStarter();

    private BackgroundDialogStarter() {
    }

    public static BackgroundDialogStarter getInstance() {
	return instance;
    }

    /**
     * Every read and write of this map synchronizes on the map itself.
     */
    private Map<String, DialogContainer> dialogs = new HashMap<String, DialogContainer>();

    public void displayDialog(DialogContainer d) {
	synchronized (dialogs) {
	    dialogs.put(d.getUID(), d);
	}
	d.setDisplayFuture(ActivityStarter.startActivityFromBackground(d
		.getIntent(MrXApplication.getInstance())));
    }

    public void onDialogResult(String id, String buttonCaption) {
	SyGoLog.i(TAG, "Message " + id
		+ " was displayed, removing from Queue");
	DialogContainer removed;
	synchronized (dialogs) {
	    removed = dialogs.remove(id);
	}
	// A missing id, a container without runnables or an unknown caption all end with nothing run;
	// a matching Runnable runs on a new thread, not on the caller's.
	if (removed != null && removed.getButtonRunnables() != null && removed.getButtonRunnables().containsKey(buttonCaption)) {
	    Runnable r = removed.getButtonRunnables().get(buttonCaption);
	    new Thread(r).start();
	}
    }

    private void closeDialog(DialogContainer d) {
	DialogContainer removed;
	synchronized (dialogs) {
	    removed = dialogs.get(d.getUID());
	}
	if (removed != null) {
	    ActivityStarter.lockTransitions();
	    try {
		IntentFuture future = removed.getDisplayFuture();
		// A done future yields the activity, which is finished unless it is already finishing; a
		// start that is still pending is cancelled instead.
		if (future.isDone()) {
		    try {
			Activity activity = future.get();
			if (!activity.isFinishing()) {
			    activity.finish();
			}
		    } catch (InterruptedException e) {
		    } catch (ExecutionException e) {
			e.printStackTrace();
		    }
		} else {
		    future.cancel(true);
		}
	    } finally {
		ActivityStarter.releaseTransitionsLock();
	    }
	}
    }

    public void closeAllDialogs() {
	synchronized (dialogs) {
	    // closeDialog takes the same lock again, which works because Java monitors are reentrant.
	    for (DialogContainer d : dialogs.values()) {
		closeDialog(d);
	    }
	    dialogs.clear();
	}
    }
}
