// Stand-in for the OpenIntents Wikitude AR intent library (plain stand-in).
package org.openintents.intents;

import java.io.Serializable;

/**
 * A point of interest shown by the AR viewer.
 */
public class WikitudePOI implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final double latitude;
	private final double longitude;
	private final double altitude;
	private final String name;
	private final String description;
	private String iconresource;

	public WikitudePOI(double latitude, double longitude, double altitude, String name, String description)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.name = name;
		this.description = description;
	}

	public void setIconresource(String iconresource)
	{
		this.iconresource = iconresource;
	}
}
