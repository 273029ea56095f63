// Stand-in for the OpenStreetMap map-view library org.andnav.osm (plain stand-in).
package org.andnav.osm.tileprovider;

/**
 * Thrown when a tile URL cannot be built for lack of a Cloudmade token.
 */
public class CloudmadeException extends Exception
{
	private static final long serialVersionUID = 1L;
}
