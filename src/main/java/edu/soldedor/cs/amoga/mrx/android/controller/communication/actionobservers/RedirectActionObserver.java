/*
 * Moves ServerCommunicator to another server when the parser yields an "rd" action whose
 * identifier gives the target URL. A GoodbyeAction is sent to the current server while the queue
 * is blocked, and then the URL is switched, which runs a reset exchange. The new URL is persisted
 * when parameter "p" is "1", and the new server is contacted at once when "i" is "1". Connection
 * failures in these steps are logged or ignored, so they never stop the parser.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication.actionobservers;

import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ActionParserObserver;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.ServerCommunicator;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServerConnectionFailedException;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.actions.GoodbyeAction;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ServerSettings;

/**
 * this observer redirects the user to another server under the configured
 * path up on the other server for receiving the next step in game
 */
public class RedirectActionObserver implements ActionParserObserver {
	private static final String TAG = "MrX " + RedirectActionObserver.class.getSimpleName();
	
	@Override
	public void actionProcessingStarted() {
		
	}

	@Override
	public void parsedAction(Action action) {
		// The switch always happens before any persisting or extra exchange.
		if(isRedirectAction(action)){
			String serverUrl = action.getIdentifier();
			
			endCurrentConnectionAndInitiateNew(serverUrl);
			
			if(shouldPersistNewServer(action)){
				persistNewURL(serverUrl);
			}
			
			if(shouldTalkToServerImideately(action)){
				tryTalkToServer();
			}
		}
	}

	/**
	 * Only the exact string "1" counts; a missing map or key gives false.
	 */
	private boolean shouldTalkToServerImideately(Action action) {
		return action.getParameters() != null &&
		       action.getParameters().get("i") != null && 
		       action.getParameters().get("i").equals("1");
	}

	private boolean shouldPersistNewServer(Action action) {
		return action.getParameters() != null && 
        action.getParameters().get("p") != null && 
        action.getParameters().get("p").equals("1");
	}

	/**
	 * The identifier must be non-null because it becomes the new server URL.
	 */
	private boolean isRedirectAction(Action action) {
		return action.getType() != null && action.getType().equals("rd") && action.getIdentifier()
				!= null;
	}

	@Override
	public void actionProcessingDone() {
		
	}
	
	private void tryTalkToServer(){
		try {
			// Failures are dropped, so the caller carries on either way.
			ServerCommunicator.getInstance().talkToServer();
		} catch (ServerConnectionFailedException e) {
			// connection failures are ignored here
		}
	}
	
	private void persistNewURL(String serverUrl){
		// A fresh settings object with only the communication server set.
		ServerSettings serverSettings = new ServerSettings();
		
		serverSettings.setCommunicationServer(serverUrl);
		
		PersistedData.getInstance().persistServerSettings(serverSettings);
	}
	
	/**
	 * The goodbye goes to the old server because setCommunicationServer runs after it. A failed
	 * goodbye does not stop the switch, and only a failed reset on the new server is logged. The
	 * queue is unblocked in finally, but only if getInstance succeeded.
	 */
	private void endCurrentConnectionAndInitiateNew(String serverUrl){
		ServerCommunicator sc = null;
		try {
			sc = ServerCommunicator.getInstance();
			sc.blockQueue();
			sc.enqueueAction(new GoodbyeAction(true));
			tryTalkToServer();
			
			sc.setCommunicationServer(serverUrl);
			
		} catch (ServerConnectionFailedException e) {
			SyGoLog.w(TAG, "Changed to new server but got no connection in first place");
		}finally{
			if(sc != null){
				sc.unblockQueue();
			}
		}
	}
}
