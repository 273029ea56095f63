package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

/**
 * Called on the thread that runs ActionParser.parse, once per successfully parsed document:
 * actionProcessingStarted, then parsedAction per accepted action, then actionProcessingDone.
 */
public interface ActionParserObserver {

	/**
	 * Informs this observer about a newly parsed or updated action
	 * @param action
	 * 			parsed action
	 */
	public void parsedAction(Action action);
	
	/**
	 * Processing of actions received from server will start
	 */
	public void actionProcessingStarted();

	/**
	 * Processing of actions received from server has beend done
	 */
	public void actionProcessingDone();
}
