// Stand-in for the OpenStreetMap map-view library org.andnav.osm (plain stand-in: no tiles are fetched or
// drawn; the renderer is only asked for the URL of each tile the view covers).
package org.andnav.osm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.andnav.osm.tileprovider.CloudmadeException;
import org.andnav.osm.tileprovider.OpenStreetMapTile;
import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.overlay.OpenStreetMapViewOverlay;
import org.andnav.osm.views.util.IOpenStreetMapRendererInfo;

/**
 * A map view: keeps centre, zoom level, orientation, overlays and renderer and projects
 * {@link GeoPoint}s with Web-Mercator maths (256 pixel tiles) around its centre.
 */
public class OpenStreetMapView extends View
{
	private static final int TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.05112878;

	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoomLevel = 0;
	private int mMapOrientation = 0;
	private IOpenStreetMapRendererInfo mRenderer;
	private final List<OpenStreetMapViewOverlay> mOverlays = new ArrayList<OpenStreetMapViewOverlay>();
	private final OpenStreetMapViewController mController = new OpenStreetMapViewController();

	public OpenStreetMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Called when the zoom level has changed.
	 */
	protected void zoomChanged()
	{
	}

	@Override
	protected void onDraw(Canvas c)
	{
		requestTiles();
		// the overlays draw on a canvas turned by the map orientation around the view's centre
		c.save();
		c.rotate(mMapOrientation, getWidth() / 2f, getHeight() / 2f);
		for (OpenStreetMapViewOverlay overlay : mOverlays)
		{
			overlay.onManagedDraw(c, this);
		}
		c.restore();
	}

	/**
	 * Asks the renderer for the URL of each tile the view covers; the tiles are neither fetched nor drawn.
	 */
	private void requestTiles()
	{
		if (mRenderer == null || getWidth() <= 0 || getHeight() <= 0)
		{
			return;
		}
		final double worldSize = worldSize();
		final double left = lonToX(mCenter, worldSize) - getWidth() / 2;
		final double top = latToY(mCenter, worldSize) - getHeight() / 2;
		final int maxTile = (int) (worldSize / TILE_SIZE) - 1;
		final int firstX = Math.max(0, (int) Math.floor(left / TILE_SIZE));
		final int lastX = Math.min(maxTile, (int) Math.floor((left + getWidth() - 1) / TILE_SIZE));
		final int firstY = Math.max(0, (int) Math.floor(top / TILE_SIZE));
		final int lastY = Math.min(maxTile, (int) Math.floor((top + getHeight() - 1) / TILE_SIZE));
		for (int x = firstX; x <= lastX; x++)
		{
			for (int y = firstY; y <= lastY; y++)
			{
				try
				{
					mRenderer.getTileURLString(new OpenStreetMapTile(mZoomLevel, x, y), null, null);
				}
				catch (CloudmadeException e)
				{
					// no URL for this tile
				}
			}
		}
	}

	public void setMapOrientation(int degrees)
	{
		this.mMapOrientation = degrees;
		invalidate();
	}

	public int getMapOrientation()
	{
		return mMapOrientation;
	}

	public OpenStreetMapViewProjection getProjection()
	{
		return new OpenStreetMapViewProjection();
	}

	public int getZoomLevel()
	{
		return mZoomLevel;
	}

	public int getZoomLevel(boolean aPending)
	{
		// aPending is ignored: this stub never animates a zoom, so it always returns the current
		// level, unlike the library, which gives the level a running zoom animation ends at when
		// aPending is true.
		return mZoomLevel;
	}

	public OpenStreetMapViewController getController()
	{
		return mController;
	}

	public List<OpenStreetMapViewOverlay> getOverlays()
	{
		return mOverlays;
	}

	public void setRenderer(IOpenStreetMapRendererInfo renderer)
	{
		this.mRenderer = renderer;
		postInvalidate();
	}

	public IOpenStreetMapRendererInfo getRenderer()
	{
		return mRenderer;
	}

	/** Takes the touches, as the library's map does for its gestures; this stand-in neither drags nor zooms. */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return true;
	}

	/** Touch gestures are not handled by this stand-in. */
	public void setMultiTouchControls(boolean on)
	{
	}

	/** Touch gestures are not handled by this stand-in. */
	public void setDoubleTap(boolean on)
	{
	}

	private double worldSize()
	{
		return TILE_SIZE * Math.pow(2, mZoomLevel);
	}

	private static double lonToX(GeoPoint gp, double worldSize)
	{
		return (gp.getLongitudeE6() / 1E6 / 360 + 0.5) * worldSize;
	}

	private static double latToY(GeoPoint gp, double worldSize)
	{
		final double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, gp.getLatitudeE6() / 1E6));
		final double sin = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	/**
	 * Moves and zooms the map.
	 */
	public class OpenStreetMapViewController
	{
		public void setZoom(int zoomLevel)
		{
			if (zoomLevel != mZoomLevel)
			{
				// The level is taken as given, not held to the renderer's zoom range as the
				// library's view does.
				mZoomLevel = zoomLevel;
				zoomChanged();
				invalidate();
			}
		}

		public void setCenter(GeoPoint point)
		{
			mCenter = point;
			invalidate();
		}
	}

	/**
	 * Converts between {@link GeoPoint}s and view pixels; the map centre is the view's centre.
	 */
	public class OpenStreetMapViewProjection
	{
		private final double worldSize = worldSize();
		private final double centerX = lonToX(mCenter, worldSize);
		private final double centerY = latToY(mCenter, worldSize);

		public Point toMapPixels(GeoPoint in, Point reuse)
		{
			final Point out = reuse != null ? reuse : new Point();
			out.x = (int) Math.round(lonToX(in, worldSize) - centerX + getWidth() / 2);
			out.y = (int) Math.round(latToY(in, worldSize) - centerY + getHeight() / 2);
			return out;
		}

		public GeoPoint fromPixels(int x, int y)
		{
			final double mapX = centerX + x - getWidth() / 2;
			final double mapY = centerY + y - getHeight() / 2;
			final double lon = mapX / worldSize * 360 - 180;
			final double lat = 90 - 360 * Math.atan(Math.exp((mapY / worldSize - 0.5) * 2 * Math.PI)) / Math.PI;
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	}
}
