/*
 * Map overlay that draws one bitmap fixed at the centre of the map view, whatever the map shows;
 * setBitmap swaps the image, which appears on the next draw.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.overlay.OpenStreetMapViewOverlay;

public class BitmapOverlay extends OpenStreetMapViewOverlay
{
	private Paint bitMapPaint = new Paint();
	private Bitmap bitmap;
	private OpenStreetMapView mapView;

	public BitmapOverlay(OpenStreetMapView mv, Bitmap bmp)
	{
		super(mv.getContext());
		
		mapView = mv;
		bitmap = bmp;
	}

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	/**
	 * The target rect uses the stored mapView's size, not osmv, and the bitmap must be non-null
	 * here. For example, a 480x800 view and a 40x40 bitmap give left 221, top 381, right 261 and
	 * bottom 421, one pixel right of and below the exact centre.
	 */
	@Override
	protected void onDraw(final Canvas c, final OpenStreetMapView osmv)
	{
		// draws the bitmap centered on the map view
		c.drawBitmap(
				bitmap,
				null,
				new Rect(
						mapView.getWidth() / 2 - bitmap.getWidth() / 2 + 1,
						mapView.getHeight() / 2 - bitmap.getHeight() / 2 + 1,
						mapView.getWidth() / 2 + bitmap.getWidth() / 2 + 1,
						mapView.getHeight() / 2 + bitmap.getHeight() / 2 + 1
				),
				bitMapPaint
		);
	}

	/**
	 * Nothing is drawn after the main pass.
	 */
	@Override
	protected void onDrawFinished(final Canvas c, final OpenStreetMapView osmv)
	{
	}
}
