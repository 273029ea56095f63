// Stand-in for the OpenStreetMap map-view library org.andnav.osm (plain stand-in).
package org.andnav.osm;

/**
 * Gives the texts of the map library.
 */
public interface ResourceProxy
{
	public enum string
	{
		/**
		 * Only one constant here, unlike the real enum, which lists many.
		 */
		mrxrender
	}

	public String getString(string resId);
}
