package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.actions.UseItemAction;

public class ShopItemEntity extends ItemEntity {

	private static final long serialVersionUID = 3317204960318861737L;
	private String name;
	private String description;
	private int price;
	private int count;
	private String action;
	/** true if the item asks the player to pick a location ("lt" = "?") */
	private boolean pickLocation = false;
	private SyGoLocation location;

	/**
	 * Creates a new shop item with unset values.
	 * 
	 * @param id
	 *            Unique identifier of the shop item.
	 */
	public ShopItemEntity(String id) {
		super(ProtocolConstants.ACTION_STANDARD_ITEM, id);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getPrice() {
		return price;
	}

	public int getCount() {
		return count;
	}

	public String getAction() {
		return action;
	}

	public boolean isPickLocation() {
		return pickLocation;
	}

	/**
	 * Sets the location the player picked; it is sent with the use action.
	 */
	public void setLocation(SyGoLocation location) {
		// Stays null unless a location is picked. The use action sends whatever is set here.
		this.location = location;
	}

	/**
	 * Updates the shop item with a "si" action.
	 */
	@Override
	public boolean update(Action act) {
		// Fields change only if ItemEntity accepts the action. Otherwise nothing changes and false
		// is returned.
		if (super.update(act)) {
			this.type = ItemEntity.update(type, act, ProtocolConstants.ACTION_STANDARD_ITEM_PARAM_TYPE);
			this.name = ItemEntity.update(name, act, ProtocolConstants.ACTION_STANDARD_ITEM_PARAM_NAME);
			this.description = ItemEntity.update(description, act, ProtocolConstants.ACTION_STANDARD_ITEM_PARAM_DESC);
			this.price = ItemEntity.update(price, act, ProtocolConstants.ACTION_STANDARD_ITEM_PARAM_PRICE);
			this.count = ItemEntity.update(count, act, ProtocolConstants.ACTION_STANDARD_ITEM_PARAM_COUNT);
			this.action = ItemEntity.update(action, act, ProtocolConstants.ACTION_STANDARD_ITEM_PARAM_ACTION);
			String lat = act.getParameters().get(ProtocolConstants.ACTION_STANDARD_ITEM_PARAM_LAT);
			if (lat != null) {
				// An absent lat keeps the flag. Any lat other than "?" clears it.
				this.pickLocation = lat.equals("?");
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Action getUseAction() {
		return new UseItemAction(ProtocolConstants.ACTION_STANDARD_ITEM, getId(),
				ProtocolConstants.ACTION_STANDARD_ITEM_PARAM_ACTION, location,
				ProtocolConstants.ACTION_STANDARD_ITEM_PARAM_ACTION_USE);
	}
}
