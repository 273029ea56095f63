// Stand-in for the OpenStreetMap map-view library org.andnav.osm (plain stand-in).
package org.andnav.osm.views.util;

import org.andnav.osm.ResourceProxy;
import org.andnav.osm.tileprovider.CloudmadeException;
import org.andnav.osm.tileprovider.IOpenStreetMapTileProviderCallback;
import org.andnav.osm.tileprovider.IOpenStreetMapTileProviderCloudmadeTokenCallback;
import org.andnav.osm.tileprovider.OpenStreetMapTile;

/**
 * Base of a renderer with its base URLs and image file ending.
 */
public abstract class OpenStreetMapRendererBase implements IOpenStreetMapRendererInfo
{
	protected final String mImageFilenameEnding;

	protected boolean clearCache = false;

	private final String[] mBaseUrls;

	public OpenStreetMapRendererBase(final String aName, final int aZoomMinLevel, final int aZoomMaxLevel,
			final int aMaptileZoom, final String aImageFilenameEnding, final String... aBaseUrl)
	{
		// The name, zoom range and tile zoom are dropped here; the library's renderer base keeps
		// them and returns them from its getters.
		this.mImageFilenameEnding = aImageFilenameEnding;
		this.mBaseUrls = aBaseUrl;
	}

	/**
	 * @return one of the base URLs, picked at random
	 */
	protected String getBaseUrl()
	{
		return mBaseUrls[(int) (Math.random() * mBaseUrls.length)];
	}

	@Override
	public void setClearCache(boolean clearCache)
	{
		this.clearCache = clearCache;
	}

	@Override
	public abstract String getTileURLString(OpenStreetMapTile tile, IOpenStreetMapTileProviderCallback callback,
			IOpenStreetMapTileProviderCloudmadeTokenCallback cloudmadeTokenCallback) throws CloudmadeException;

	public abstract String localizedName(ResourceProxy proxy);
}
