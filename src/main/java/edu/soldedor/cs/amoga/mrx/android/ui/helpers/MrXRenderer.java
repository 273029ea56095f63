/*
 * Builds tile download URLs for an OpenStreetMapRendererBase in one of two layouts chosen at
 * construction. The QUADTREE layout appends a quadkey computed from the tile's zoom, x and y, and
 * the XY layout appends zoom/x/y. Both start from the base URL and end with the stored file
 * ending. localizedName resolves the display name from the stored resource id through the given
 * ResourceProxy.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import org.andnav.osm.ResourceProxy;
import org.andnav.osm.tileprovider.CloudmadeException;
import org.andnav.osm.tileprovider.IOpenStreetMapTileProviderCallback;
import org.andnav.osm.tileprovider.IOpenStreetMapTileProviderCloudmadeTokenCallback;
import org.andnav.osm.tileprovider.OpenStreetMapTile;
import org.andnav.osm.views.util.OpenStreetMapRendererBase;

/**
 * A simple Style-Object, which supports several image formats for URLs used by
 * providers such as OSMTileServer.ORG <br/>
 * <br/>
 * XYZ:<br/>
 * http://tile.openstreetmap.org/{zoom}/{x}/{y}.png<br/>
 * QUADTREE: <a href="http://a.tile.openstreetmap.org/000000.png</code">http:/
 * /a.tile.openstreetmap.org/000000.png</code></a> <br/>
 * 
 */
public class MrXRenderer extends OpenStreetMapRendererBase {
	
	/**
	 * Layout codes for the type field; MrXRendererFactory picks one based on the URL template.
	 */
	public static final int QUADTREE = 0;

	public static final int XY = 1;
	 
	private final org.andnav.osm.ResourceProxy.string mResourceId;

	private final int type;
	
	// ===========================================================
	// Constructors
	// ===========================================================

	public MrXRenderer(final String aName, final ResourceProxy.string aResourceId,
			final int aZoomMinLevel, final int aZoomMaxLevel,
			final int aMaptileZoom, final String aImageFilenameEnding,
			final int type, final String... aBaseUrl) {
		super(aName, aZoomMinLevel, aZoomMaxLevel, aMaptileZoom,
				aImageFilenameEnding, aBaseUrl);
		this.mResourceId = aResourceId;
		this.type = type;
		// Sets the inherited clearCache flag for every instance of this renderer.
		this.clearCache = true;
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public String getTileURLString(final OpenStreetMapTile aTile,
			final IOpenStreetMapTileProviderCallback aMCallback,
			final IOpenStreetMapTileProviderCloudmadeTokenCallback aCloudmadeTokenCallback)
			throws CloudmadeException {
		String tileUrl = null;
		// Any type other than the two constants leaves tileUrl null.
		switch (type) {
		case QUADTREE:
			tileUrl = this.getBaseUrl() + quadTree(aTile)
					+ this.mImageFilenameEnding;
			break;
		case XY:
			tileUrl = this.getBaseUrl()
					+ aTile.getZoomLevel() + "/"
					+ aTile.getX() + "/"
					+ aTile.getY()
					+ this.mImageFilenameEnding;
			break;
		}

		return tileUrl;
	}

	@Override
	public String localizedName(final ResourceProxy proxy)
	{
		return proxy.getString(this.mResourceId);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public int getType()
	{
		return type;
	}

	/**
	 * The quadkey has one digit per zoom level, from the most significant bit down, where digit =
	 * x bit + 2 * y bit. For zoom 2, x = 3, y = 1: level 2 gives 1 + 0 = 1 and level 1 gives 1 + 2
	 * = 3, so the key is "13". Zoom 0 yields an empty string.
	 */
	private String quadTree(final OpenStreetMapTile aTile) {
		StringBuilder sQuadKey = new StringBuilder();
		for (int i = aTile.getZoomLevel(); i > 0; i--) {
			int digit = 0;
			int mask = 1 << (i - 1);
			if ((aTile.getX() & mask) != 0)
				digit++;
			if ((aTile.getY() & mask) != 0)
				digit += 2;
			sQuadKey.append("" + digit);
		}
		return sQuadKey.toString();
	}
	
}
