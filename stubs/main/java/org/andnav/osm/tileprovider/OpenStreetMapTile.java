// Stand-in for the OpenStreetMap map-view library org.andnav.osm (plain stand-in).
package org.andnav.osm.tileprovider;

/**
 * One map tile: zoom level and tile column / row.
 */
public class OpenStreetMapTile
{
	private final int zoomLevel;
	private final int x;
	private final int y;

	public OpenStreetMapTile(int zoomLevel, int x, int y)
	{
		this.zoomLevel = zoomLevel;
		this.x = x;
		this.y = y;
	}

	public int getZoomLevel()
	{
		return zoomLevel;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}
}
