// Stand-in for the OpenStreetMap map-view library org.andnav.osm (plain stand-in).
package org.andnav.osm.tileprovider;

/**
 * Callback for a Cloudmade token; this stand-in provides none.
 */
public interface IOpenStreetMapTileProviderCloudmadeTokenCallback
{
}
