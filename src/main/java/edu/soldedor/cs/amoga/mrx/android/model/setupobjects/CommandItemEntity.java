/*
 * Command item kept in step with actions of item kind "c": the action constructor takes id and
 * type from the action and then runs update. update changes fields only after the base check
 * matches the action's type and identifier. Each field is overwritten only when its one-letter
 * parameter is present, so a partial action leaves the rest unchanged. The copy and full-value
 * constructors build items without an action, and getUseAction builds the action that triggers
 * this item.
 */
package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.actions.UseItemAction;

public class CommandItemEntity extends ItemEntity {

	private static final long serialVersionUID = -2431925501076612292L;
	private String name;
	private int sortIndex;
	/**
	 * These stay false when the item is built from an id only, or when an action leaves out "c" or
	 * "p".
	 */
	private boolean critical = false;
	private boolean prominent = false;
	private String action;
	private String description;

	public String getName() {
		return name;
	}

	public int getSortIndex() {
		return sortIndex;
	}

	public boolean isCritical() {
		return critical;
	}

	public boolean isProminent() {
		return prominent;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Creates a new command item.
	 * 
	 * @param act
	 *            The creating action.
	 */
	public CommandItemEntity(Action act) {
		super("c", act.getIdentifier(), act.getParameters().get("t"));
		// If the action's type is not "c", update returns false and only the id and type from the
		// super call are set.
		update(act);
	}

	/**
	 * Clones a command item.
	 * 
	 * @param ci
	 *            The command item to clone.
	 */
	public CommandItemEntity(CommandItemEntity ci) {
		super("c", ci.getId(), ci.getType());
		this.name = ci.name;
		this.sortIndex = ci.sortIndex;
		this.critical = ci.critical;
		this.prominent=ci.prominent;
		this.action=ci.action;
		this.description=ci.description;
	}

	/**
	 * Creates a new command item with unset values.
	 * 
	 * @param id
	 *            Unique identifier of the command item.
	 */
	public CommandItemEntity(String id) {
		super("c", id);
	}

	public CommandItemEntity(String uniqueId, String type, String name,
			int sortIndex, boolean critical, boolean prominent, String action,
			String description) {
		super("c", uniqueId, type);
		this.name = name;
		this.sortIndex = sortIndex;
		this.critical = critical;
		this.prominent = prominent;
		this.action = action;
		this.description = description;
	}

	/**
	 * Updates the command item with a "c" action.
	 */
	@Override
	public boolean update(Action act) {

		if (super.update(act)) {
			this.type = ItemEntity.update(type, act, "t");
			this.name = ItemEntity.update(name, act, "n");
			// A non-numeric "s" throws NumberFormatException out of update, after type and name
			// have already changed.
			this.sortIndex = ItemEntity.update(sortIndex, act, "s");
			this.critical = ItemEntity.update(critical, act, "c");
			this.prominent = ItemEntity.update(prominent, act, "p");
			this.action = ItemEntity.update(action, act, "a");
			this.description = ItemEntity.update(description, act, "d");
			return true;
		} else {
			return false;
		}
	}

	public String getAction() {
		return action;
	}

	@Override
	public Action getUseAction() {
		// The two keys are the same letters that update reads the action and prominent values
		// from.
		return new UseItemAction("c", getId(), "a", "p");
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() + ": id=" + getId() + ", n=" + getName() + ", s=" + getSortIndex() + ", c=" + isCritical() + ", p=" + isProminent() + ", a=" + getAction() + ", d=" + getDescription();
	}
}
