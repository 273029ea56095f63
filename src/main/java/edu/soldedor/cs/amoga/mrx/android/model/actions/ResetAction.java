/*
 * Builds a reset action with no identifier or parameters.
 */
package edu.soldedor.cs.amoga.mrx.android.model.actions;

import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;

public class ResetAction extends Action {

	public ResetAction() {
		super(ProtocolConstants.ACTION_RESET);
	}
}
