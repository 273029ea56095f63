// Stand-in for the OpenStreetMap map-view library org.andnav.osm (plain stand-in).
package org.andnav.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;

import org.andnav.osm.views.OpenStreetMapView;

/**
 * A layer drawn over the map.
 */
public abstract class OpenStreetMapViewOverlay
{
	public OpenStreetMapViewOverlay(final Context ctx)
	{
	}

	/**
	 * Draws this overlay, then finishes it (called by the map view).
	 */
	public void onManagedDraw(final Canvas c, final OpenStreetMapView osmv)
	{
		onDraw(c, osmv);
		onDrawFinished(c, osmv);
	}

	protected abstract void onDraw(final Canvas c, final OpenStreetMapView osmv);

	protected abstract void onDrawFinished(final Canvas c, final OpenStreetMapView osmv);
}
