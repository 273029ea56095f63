// Stand-in for the OpenStreetMap map-view library org.andnav.osm (plain stand-in).
package org.andnav.osm.tileprovider.constants;

import android.os.Environment;

import java.io.File;

/**
 * Where the tile cache lives. This stand-in writes no tiles there.
 */
public interface OpenStreetMapTileProviderConstants
{
	public static final File TILE_PATH_BASE = new File(Environment.getExternalStorageDirectory(), "andnav/tiles");
}
