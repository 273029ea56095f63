/*
 * Builds a message action with the given identifier and the chosen value under the button-index
 * parameter.
 */
package edu.soldedor.cs.amoga.mrx.android.model.actions;

import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;

public class MessageAction extends Action {

	public MessageAction(String id, String value) {
		super(ProtocolConstants.ACTION_MESSAGE);
		this.identifier = id;
		parameters.put(ProtocolConstants.ACTION_MESSAGE_PARAM_BUTTON_INDEX, value);
	}

}
