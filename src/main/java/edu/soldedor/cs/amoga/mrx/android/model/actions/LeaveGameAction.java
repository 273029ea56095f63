/*
 * Builds a player-left action that carries the given player id under "id".
 */
package edu.soldedor.cs.amoga.mrx.android.model.actions;

import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;

public class LeaveGameAction extends Action {

	public LeaveGameAction(String uniquePlayerId) {
		super(ProtocolConstants.ACTION_PLAYER_LEFT);
		parameters.put("id", uniquePlayerId);
	}
}
