/*
 * Starts activities directly on the calling thread with no queue, priorities or transition
 * locking; the queue, transition and lock hooks do nothing.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities.management;

import android.app.Activity;
import android.content.Intent;

public class SimpleActivityStarter extends ActivityStarter {

	protected SimpleActivityStarter(){
		super();
	}
	
	@Override
	public IntentFuture startActivityFromBackgroundImpl(Intent toStart) {
		// Launches from whatever activity the registry reports on top.
		ActivityRegistry.getOnTop().startActivity(toStart);
		// Returns no future, so callers of this starter get null instead of an IntentFuture.
		return null;
	}

	@Override
	public IntentFuture startActivityImpl(Activity parent, Intent toStart) {
		parent.startActivity(toStart);
		return null;
	}

	@Override
	public IntentFuture startActivityForResultImpl(Activity parent,
			Intent toStart, int requestCode) {
		parent.startActivityForResult(toStart, requestCode);
		return null;
	}

	@Override
	public void clearQueueImpl() {
		// nothing happens here...

	}

	@Override
	public void transitionDoneImpl() {
		// Nothing to do here...

	}

	@Override
	public void lockTransitionsImpl() {
		//Nothing happens here
	}
	
	@Override
	public void releaseTransitionsLockImpl() {
		//Nothing happens here
	}

}
