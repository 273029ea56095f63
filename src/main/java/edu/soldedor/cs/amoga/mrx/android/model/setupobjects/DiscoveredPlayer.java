/*
 * Player entity with discovery state added: a last-seen count and a selection flag, both carried
 * over by the copy constructor. Two discovered players with the same id are equal; otherwise
 * equality falls back to the parent's rule.
 */
package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import java.io.Serializable;

public class DiscoveredPlayer extends PlayerEntity implements Serializable {

	public static final String EXTRA_KEY_DISCOVERED_PLAYER_LIST = "edu.soldedor.cs.amoga.mrx.android.view.DiscoverPlayersView.DiscoveredPlayer.LIST";

	private static final long serialVersionUID = 7911515128114906540L;

	private int lastSeen = 0;
	private boolean selected = false;

	public DiscoveredPlayer(DiscoveredPlayer other) {
		super(other);
		setLastSeen(other.getLastSeen());
		setSelected(other.isSelected());
	}

	public DiscoveredPlayer(PlayerEntity other) {
		super(other);
		// A player copied from a plain entity starts unseen and unselected.
		lastSeen = 0;
	}

	/**
	 * @return Returns true if compared object is of type DiscoveredPlayer and
	 *         has equal id, otherwise the result of super's function
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof DiscoveredPlayer) {
			DiscoveredPlayer other = (DiscoveredPlayer) o;
			// The other player's id must not be null, or this call throws NullPointerException.
			if (other.getId().equals(getId()))
				return true;
		}

		return super.equals(o);
	}

	public int getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(int lastSeen) {
		this.lastSeen = lastSeen;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
