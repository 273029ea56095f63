/*
 * Stores a position in plain fields so it can be serialized into preferences and extras. It can be
 * copied from an Android Location with all its values, or built from coordinates alone, in which
 * case altitude, accuracy and fix time stay 0 and the provider stays null.
 */
package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import android.location.Location;

import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;

import java.io.Serializable;

import org.andnav.osm.util.GeoPoint;

/**
 * A serializable position (degrees), with the accuracy, fix time and
 * provider of the fix it came from.
 */
public class SyGoLocation implements Serializable {
	private static final long serialVersionUID = -3862180718346150712L;
	private double latitude;
	private double longitude;
	private double altitude;
	private float accuracy;
	private long fixTime;
	private String provider;

	public SyGoLocation(Location location) {
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.altitude = location.getAltitude();
		this.accuracy = location.getAccuracy();
		this.fixTime = location.getTime();
		this.provider = location.getProvider();
	}

	public SyGoLocation(double lat, double lon) {
		this.latitude = lat;
		this.longitude = lon;
	}

	/**
	 * Package-private. PlayerEntity uses it to build positions from server reports, which carry
	 * accuracy and fix time but no altitude or provider.
	 */
	SyGoLocation(double lat, double lon, float accuracy, long fixTime) {
		this(lat, lon);
		this.accuracy = accuracy;
		this.fixTime = fixTime;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public long getFixTime() {
		return fixTime;
	}

	public String getProvider() {
		return provider;
	}

	public GeoPoint getGeoPoint() {
		return Utils.getGeoPoint(this);
	}

	/**
	 * @return the distance to the other location in metres
	 */
	public float distanceTo(SyGoLocation other) {
		float[] results = new float[1];
		// distanceBetween writes the distance in metres into the first element; with a one-element
		// array, only that element is filled.
		Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
		return results[0];
	}
}
