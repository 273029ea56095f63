// Stand-in for the OpenStreetMap map-view library org.andnav.osm (plain stand-in).
package org.andnav.osm.util;

import java.io.Serializable;

/**
 * A point on the map in micro degrees.
 */
public class GeoPoint implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6)
	{
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6()
	{
		return latitudeE6;
	}

	public int getLongitudeE6()
	{
		return longitudeE6;
	}
}
