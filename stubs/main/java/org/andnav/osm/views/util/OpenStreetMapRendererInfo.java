// Stand-in for the OpenStreetMap map-view library org.andnav.osm (plain stand-in).
package org.andnav.osm.views.util;

/**
 * The renderers known by name; the name is the folder of its tile cache.
 */
public enum OpenStreetMapRendererInfo
{
	MRXRENDER
}
