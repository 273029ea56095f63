/*
 * Watches parsed server actions and only logs those whose identifier and type prefix match fixed
 * values. The start and end hooks of action processing do nothing.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.service.actionobservers;

import android.util.Log;

import edu.soldedor.cs.amoga.mrx.android.controller.communication.ActionParserObserver;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

public class ChangeUserActionObserver implements ActionParserObserver {

    private static final String TAG = ChangeUserActionObserver.class.getSimpleName();

    @Override
    public void actionProcessingStarted() {
    }

    @Override
    public void actionProcessingDone() {

    }

    @Override
    public void parsedAction(Action action) {
	// The null check on the type runs before startsWith, so an action with this identifier but no
	// type is skipped and does not throw.
	if ("m".equals(action.getIdentifier())
		&& action.getType() != null
		&& action.getType().startsWith("!l:")) {
	    Log.i(TAG, "Server asks us to switch the user");
	}
    }

}
