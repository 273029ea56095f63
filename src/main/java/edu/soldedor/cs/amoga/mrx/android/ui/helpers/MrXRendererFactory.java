/*
 * Turns a tile URL template into an MrXRenderer by splitting it around its placeholders. A "%s"
 * selects the quadkey layout and is checked first. Otherwise a "%d" selects the zoom/x/y layout,
 * and any other template throws IllegalArgumentException.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import org.andnav.osm.ResourceProxy;

/**
 * A renderer factory.
 *
 */
public class MrXRendererFactory 
{
	private static final String MAP_QUADKEY_PLACEHOLDER = "%s";
	private static final String MAP_X_Y_PLACEHOLDER = "%d";
	public static MrXRenderer createRenderer(String aName, String sUrl, ResourceProxy.string id, int minZoomLevel, int maxZoomLevel, int maptileZoom)
	{
		int type;
		String[] aBaseUrl;
		String aImageFilenameEnding;		
		if (sUrl.contains(MAP_QUADKEY_PLACEHOLDER))
		{
			aBaseUrl = new String[] { sUrl.substring(0, sUrl.indexOf(MAP_QUADKEY_PLACEHOLDER)) };
			aImageFilenameEnding = sUrl.substring(sUrl.indexOf(MAP_QUADKEY_PLACEHOLDER) + MAP_QUADKEY_PLACEHOLDER.length(), sUrl.length());
			type = MrXRenderer.QUADTREE;
		}
		else if (sUrl.contains(MAP_X_Y_PLACEHOLDER))
		{
			aBaseUrl = new String[] { sUrl.substring(0, sUrl.indexOf(MAP_X_Y_PLACEHOLDER)) };
			aImageFilenameEnding = sUrl.substring(sUrl.lastIndexOf(MAP_X_Y_PLACEHOLDER) + MAP_X_Y_PLACEHOLDER.length(), sUrl.length());
			type = MrXRenderer.XY;
		}
		else
		{
			throw new IllegalArgumentException("Can't get renderer data from: " + sUrl);
		}
		
		if (aBaseUrl == null || aImageFilenameEnding == null)
		{
			throw new IllegalArgumentException("Can't get renderer data from: " + sUrl);
		}
		return new MrXRenderer(aName, id, minZoomLevel, maxZoomLevel, maptileZoom, aImageFilenameEnding, type, aBaseUrl);
	}
}
