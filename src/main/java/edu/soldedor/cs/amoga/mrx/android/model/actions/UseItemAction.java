/*
 * Builds an item-use action of the caller's type, with the item identifier and one named
 * parameter. When a location is given, it adds "lt" and "lg" coordinates; the four-argument
 * constructor passes none.
 */
package edu.soldedor.cs.amoga.mrx.android.model.actions;

import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

public class UseItemAction extends Action {
	public UseItemAction(String type, String itemIdentifier, String parameterName,
			String parameterValue) {
		this(type, itemIdentifier, parameterName, null, parameterValue);
	}

	public UseItemAction(String type, String itemIdentifier, String parameterName,
			SyGoLocation location, String parameterValue) {
		super(type);
		this.identifier = itemIdentifier;
		parameters.put(parameterName, parameterValue);
		if (location != null) {
			parameters.put("lt", location.getLatitude() + "");
			parameters.put("lg", location.getLongitude() + "");
		}
	}
}
