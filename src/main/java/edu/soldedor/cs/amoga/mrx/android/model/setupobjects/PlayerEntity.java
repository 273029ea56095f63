/*
 * Holds what the server has reported about one player, identified by the server's id string, and
 * merges later reports into it. Three update overloads feed it. One takes the key/value parameters
 * of an action, where absent keys keep their old values. One takes a local PlayerConfiguration,
 * where unset fields keep their old values. One copies every field of another entity and serves
 * the copy constructor. No overload changes the id.
 */
package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import edu.soldedor.cs.amoga.mrx.android.model.ProtocolConstants;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A player as the server reports it ("u" actions).
 */
public class PlayerEntity implements Serializable {
	private static final long serialVersionUID = -5292841150713655614L;
	private String id;
	private String name;
	private String phone;
	private String email;
	private int color = -1;
	private boolean mrX = false;
	private boolean me = false;
	private String info;
	/** Metres, -1 until the server reports one */
	private int distance = -1;
	private SyGoLocation location;

	public PlayerEntity(String id) {
		this.id = id;
	}

	public PlayerEntity(PlayerEntity other) {
		this.id = other.id;
		// The other entity's SyGoLocation object is shared, not copied. SyGoLocation has no
		// setters, so the two entities cannot change each other's position through it.
		update(other);
	}

	public String getId() {
		return id;
	}

	public String getUniquePlayerId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public int getColor() {
		return color;
	}

	public boolean isMrX() {
		return mrX;
	}

	public boolean isMe() {
		return me;
	}

	public void setMe(boolean me) {
		this.me = me;
	}

	public String getInfo() {
		return info;
	}

	public int getDistance() {
		return distance;
	}

	public SyGoLocation getLocation() {
		return location;
	}

	public void setLocation(SyGoLocation location) {
		this.location = location;
	}

	/**
	 * Updates the player with the parameters of a "u" action; absent
	 * parameters leave the values as they are.
	 */
	public void update(HashMap<String, String> params) {
		name = value(params, ProtocolConstants.ACTION_USER_INFO_PARAM_NAME, name);
		phone = value(params, ProtocolConstants.ACTION_USER_INFO_PARAM_PHONE, phone);
		email = value(params, ProtocolConstants.ACTION_USER_INFO_PARAM_EMAIL, email);
		info = value(params, ProtocolConstants.ACTION_USER_INFO_PARAM_INFO, info);
		String s = params.get(ProtocolConstants.ACTION_USER_INFO_PARAM_COLOR);
		if (s != null) {
			color = Integer.parseInt(s);
		}
		s = params.get(ProtocolConstants.ACTION_USER_INFO_PARAM_IS_MRX);
		if (s != null) {
			// A flag counts as set only for exactly "1"; any other value that is present clears
			// it.
			mrX = s.equals("1");
		}
		s = params.get(ProtocolConstants.ACTION_USER_INFO_PARAM_IS_ME);
		if (s != null) {
			me = s.equals("1");
		}
		s = params.get(ProtocolConstants.ACTION_USER_INFO_PARAM_DISCOVER);
		if (s != null) {
			// The discover value may have a fraction and is rounded to whole metres, so "12.6"
			// becomes 13.
			distance = (int) Math.round(Double.parseDouble(s));
		}
		String lat = params.get(ProtocolConstants.ACTION_USER_INFO_PARAM_LAT);
		String lng = params.get(ProtocolConstants.ACTION_USER_INFO_PARAM_LNG);
		String acc = params.get(ProtocolConstants.ACTION_USER_INFO_PARAM_ACCURACY);
		String fix = params.get(ProtocolConstants.ACTION_USER_INFO_PARAM_FIX_TIME);
		// A new location is built when both coordinates arrive, or when a location exists and any
		// of the four values arrives. Missing parts come from the old location; for a first
		// location, accuracy and fix time default to 0. For example, only accuracy "5" on an
		// existing location keeps the position and replaces the accuracy. The old object is
		// replaced, never modified.
		if ((lat != null && lng != null) || (location != null && (lat != null || lng != null || acc != null || fix != null))) {
			location = new SyGoLocation(
					lat != null ? Double.parseDouble(lat) : location.getLatitude(),
					lng != null ? Double.parseDouble(lng) : location.getLongitude(),
					acc != null ? Float.parseFloat(acc) : (location != null ? location.getAccuracy() : 0),
					fix != null ? Long.parseLong(fix) : (location != null ? location.getFixTime() : 0));
		}
	}

	/**
	 * Takes over the fields that are set in the configuration (own changes).
	 */
	public void update(PlayerConfiguration config) {
		if (config.getName() != null) {
			name = config.getName();
		}
		if (config.getPhone() != null) {
			phone = config.getPhone();
		}
		if (config.getEmail() != null) {
			email = config.getEmail();
		}
		if (config.getColor() != -1) {
			color = config.getColor();
		}
		// The Mr. X flag has no unset state in a configuration, so it is always taken over. The me
		// flag, info, distance and location are left as they are.
		mrX = config.isMrX();
	}

	/**
	 * Takes over all values of the other player.
	 */
	public void update(PlayerEntity other) {
		name = other.name;
		phone = other.phone;
		email = other.email;
		color = other.color;
		mrX = other.mrX;
		me = other.me;
		info = other.info;
		distance = other.distance;
		location = other.location;
	}

	private static String value(HashMap<String, String> params, String key, String oldValue) {
		// A key that maps to null counts as absent.
		return params.get(key) != null ? params.get(key) : oldValue;
	}
}
