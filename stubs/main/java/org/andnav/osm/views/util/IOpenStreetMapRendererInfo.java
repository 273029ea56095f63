// Stand-in for the OpenStreetMap map-view library org.andnav.osm (plain stand-in).
package org.andnav.osm.views.util;

import org.andnav.osm.tileprovider.CloudmadeException;
import org.andnav.osm.tileprovider.IOpenStreetMapTileProviderCallback;
import org.andnav.osm.tileprovider.IOpenStreetMapTileProviderCloudmadeTokenCallback;
import org.andnav.osm.tileprovider.OpenStreetMapTile;

/**
 * A map renderer: tells the URL of each tile.
 */
public interface IOpenStreetMapRendererInfo
{
	public String getTileURLString(OpenStreetMapTile tile, IOpenStreetMapTileProviderCallback callback,
			IOpenStreetMapTileProviderCloudmadeTokenCallback cloudmadeTokenCallback) throws CloudmadeException;

	public void setClearCache(boolean clearCache);
}
