// Stand-in for the OpenStreetMap map-view library org.andnav.osm (plain stand-in).
package org.andnav.osm.tileprovider;

/**
 * Callback of a tile provider; this stand-in provides no tiles.
 */
public interface IOpenStreetMapTileProviderCallback
{
}
