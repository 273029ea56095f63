/*
 * Builds a goodbye action, adding keep-queue "1" when the server queue should be kept.
 */
package edu.soldedor.cs.amoga.mrx.android.model.actions;

import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;

public class GoodbyeAction extends Action {

	public GoodbyeAction(boolean removeQueueOnServer) {
		super(ProtocolConstants.ACTION_GOOD_BY);
		if (!removeQueueOnServer) {
			parameters.put(ProtocolConstants.ACTION_GOOD_BY_PARAM_KEEP_QUEUE,
					"1");
		}

	}

}
