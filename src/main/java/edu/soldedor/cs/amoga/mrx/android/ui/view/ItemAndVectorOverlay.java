/*
 * Draws map overlay items on an OpenStreetMap view: filled or stroked circles, polylines or
 * polygons, and bitmap icons with optional text labels, all scaled by zoom level and rotated
 * against the map orientation. onDraw copies the shared sorted set under the instance lock and
 * sends each entry to the drawer for its type. Bitmap drawing records each icon's anchor position
 * in canvas coordinates and caches the item by id. findCloseOverlayItems later maps a touch point
 * back through the canvas matrix saved by the last onDraw, so it depends on a draw having happened
 * first. add, remove, clear and setVectorItems change the shared set and map under the same lock.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Canvas.EdgeType;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.OverlayItemEntity;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.CircleOverlayEntity;
import edu.soldedor.cs.amoga.mrx.android.model.viewobjects.PathOverlayEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.overlay.OpenStreetMapViewOverlay;

public class ItemAndVectorOverlay extends OpenStreetMapViewOverlay {

	/**
	 * Half the side length, in pixels at scale 1, of the square used for hit tests; it is
	 * multiplied by the zoom scale and the item scale, so at zoom 14 (scale 0.444) and item scale
	 * 1 a touch must land within about 22 px on each axis.
	 */
	private static final float EPSILON = 50;

	/**
	 * Gap in pixels between the top of an icon and the bottom of its label, used both for culling
	 * and for label placement.
	 */
	private static final int TOP_LABEL_OFFSET = 3;

	private static final String mName = "MrX " + ItemAndVectorOverlay.class.getSimpleName();

	private MapView mapView;
	
	/**
	 * Label text is drawn twice, first with this translucent white stroke as a halo and then with
	 * black over it; both paints are static, so text size changes affect every instance.
	 */
	private static Paint whiteBold = new Paint();
	private static Paint black = new Paint();
	
	private Matrix canvasMatrix;

	private DirectionIndicatorView dirInd;
	
	private final static Pattern playerIsMePattern = Pattern.compile("p.m");

	static {
		whiteBold.setColor(Color.WHITE);
		whiteBold.setStrokeWidth(3);
		whiteBold.setStyle(Paint.Style.FILL_AND_STROKE);
		whiteBold.setAlpha(160);
		whiteBold.setFilterBitmap(true);
		
		black.setColor(Color.BLACK);
		black.setAlpha(220);
		black.setFilterBitmap(true);
	}

	/****
	 * Scale for each zoom level below 16; every step is 1 / 1.5 of the previous one.
	 */
	private float[] zoomLevelToScale = {1, 0.66666667f, 0.44444445f, 0.2962963f, 0.19753087f,
											0.13168724f, 0.087791495f, 0.058527663f, 0.03901844f, 0.026012294f}; 
	
	/**
	 * Cache of paints keyed by color string, style and stroke width, so repeated draws with the
	 * same look reuse one Paint.
	 */
	private Map<String, Paint> paints = new HashMap<String, Paint>();

	/**
	 * The simplest Constructor. No Overhead of clickHandling.
	 * 
	 * @param mapView
	 * @param dm
	 */
	public ItemAndVectorOverlay(MapView mapView, final DisplayMetrics dm) {
		super(mapView.getContext());
		this.mapView = mapView;
		// On screens with density below 1, the shared label paints get text size 16; otherwise
		// they keep the default size.
		if (dm.density < 1) {
			black.setTextSize(16);
			whiteBold.setTextSize(16);
		}
	}

	// ===========================================================
	// Fields
	// ===========================================================
	private boolean DEBUG_CLICK_RECOGNITION = false;

	/**
	 * Draw order for all items, following OverlayItemEntity's ordering; later items are painted
	 * over earlier ones.
	 */
	private TreeSet<OverlayItemEntity> sortedItems = new TreeSet<OverlayItemEntity>();

	/**
	 * Id-to-item map used for hit tests; filled by add and again by drawBitMap each time an icon
	 * is placed on screen.
	 */
	private HashMap<String, OverlayItemEntity> items = new HashMap<String, OverlayItemEntity>();
	
	/**
	 * Builds one matrix per icon (rotate around the image anchor, then scale, then translate to
	 * the offset) and returns without drawing if the bitmap, the location, a GPS fix for
	 * auto-located items, or the scaled offset is missing.
	 */
	private void drawBitMap(final Canvas canvas,
							OverlayItemEntity item) {

		Context context = mapView.getContext();
		
		Bitmap bitmap = item.getBitmap(context);
		if (bitmap == null) {
			return;
		}
		if (item.getLocation() == null) {
			Log.w(ItemAndVectorOverlay.class.getName(), "location null on item: "+item.toString());
			return;
		}
		
		double zoomLevelDependendScale = getZoomLevelDependendScale();
		SyGoLocation itemLocationToUse;
		
		if (item.isAutoLocation()) {
			itemLocationToUse = mapView.getGpsLocation();
			if (itemLocationToUse == null) {
				return;
			}
		}
		else {
			itemLocationToUse = item.getLocation();
		}
		
		Point offset = item.getScaledOffset(canvas, itemLocationToUse, zoomLevelDependendScale, mapView);
		if (offset == null) {
			return;
		}

		Matrix m = new Matrix();
		
		// rotate item around it's anchor
		int itemRotation = -(mapView.getMapOrientation() - item.getRotation()); 
		m.postRotate(itemRotation,
					 item.getImageAnchor(context)[0],
					 item.getImageAnchor(context)[1]);
		
		// rotation w/o scaling. Important to get the correct rotated label bounds.
		final Matrix labelMatrix = new Matrix(m);
		
		// overlay scaling and zoom level dependend scaling applied.
		m.postScale((float)(item.getScale() * zoomLevelDependendScale),
				    (float)(item.getScale() * zoomLevelDependendScale));
		
		// finally translate matrix to right location
		m.postTranslate(offset.x, offset.y);
		
		Paint paint = new Paint();
		// An alpha of exactly 1 is fully opaque; any other value is scaled by 200, so 0.5 gives
		// 100.
		if (item.getImageAlpha() == 1) {
			paint.setAlpha(255);
		}
		else {
			paint.setAlpha((int)(item.getImageAlpha() * 200));
		}
		paint.setFilterBitmap(true);

		// The overlay drawRect is needed to check if the icon should be drawn or not.
		RectF drawRect = new RectF(0, 0, bitmap.getWidth(),
									bitmap.getHeight());
		
		// After mapping, drawRect is the screen bounding box of the rotated, scaled and translated
		// icon.
		m.mapRect(drawRect);
		
		final int topLabelOffset = TOP_LABEL_OFFSET; 
		
		String label = item.getLabel();
		
		Rect labelRect = null;
		boolean canDrawLabel = false;
		
		// A label of "-" means no label.
		if (itemLocationToUse != null && label != null && !label.equals("-")) {
			canDrawLabel = true;
			labelRect = calculateLabelRect(item.getLabel());
			
			// move drawRect left and right according to the bigger labelRect.width
			final float deltaDrawRectLabelDrawRectWidth = (labelRect.width() - drawRect.width()) / 2;
			
			// Widens the box evenly on both sides by half the width difference and raises its top
			// by the label height plus the gap, so culling also counts the label; a label 80 px
			// wide over a 40 px icon adds 20 px on each side.
			drawRect.set(drawRect.left - deltaDrawRectLabelDrawRectWidth, 
						 drawRect.top - topLabelOffset - labelRect.height(),
						 drawRect.right + deltaDrawRectLabelDrawRectWidth,
						 drawRect.bottom);
			
		}
		
		// skip items that are outside of the screen
		if (canvas.quickReject(drawRect, EdgeType.BW)) {
			// Clearing the position keeps off-screen items out of findCloseOverlayItems, which
			// skips null positions.
			item.setCanvasPosition(null);
			return;
		}
		
		float[] anchorPos = new float[2];
		anchorPos[0] = item.getImageAnchor(context)[0];
		anchorPos[1] = item.getImageAnchor(context)[1];
		
		// track anchor position on canvas
		m.mapPoints(anchorPos);
		final PointF ip = new PointF(anchorPos[0], anchorPos[1]);

		item.setCanvasPosition(ip);
		
		// cache item for (fast) hit recognition, unless it was removed meanwhile.
		synchronized (this) {
			// Checking the live set keeps an item removed during this draw from being put back
			// into the hit map, since the draw iterates over a copy.
			if (sortedItems.contains(item))
				items.put(item.getId(), item);
		}
			
		if (DEBUG_CLICK_RECOGNITION) {
			Paint pTxt = new Paint();
			pTxt.setColor(0xFFFF0000);
			pTxt.setAlpha(220);
			Paint pDebug = new Paint();
			pDebug.setColor(0xFFFFFF00);
			pDebug.setAlpha(100);
			canvas.drawText("x", ip.x, ip.y, pTxt);
			canvas.drawRect(new Rect((int)(ip.x - EPSILON * getZoomLevelDependendScale() * item.getScale()),
							(int) (ip.y - EPSILON * getZoomLevelDependendScale() * item.getScale()),
							(int) (ip.x + EPSILON * getZoomLevelDependendScale()  * item.getScale()),
							(int) (ip.y + EPSILON * getZoomLevelDependendScale() * item.getScale())), pDebug);
		}

		if (canDrawLabel) {
			labelMatrix.postTranslate(offset.x, offset.y);
			drawLabel( canvas, item.getImageAnchor(context),
						topLabelOffset, new Matrix(labelMatrix),
						label, itemRotation, labelRect, (float) (item.getScale() * zoomLevelDependendScale),
						ip);
		
		}

		// draw when all operations were done on matrix because now it's not used anymore
		canvas.drawBitmap(bitmap, m, paint);
	}

	/**
	 * Renders the label into its own small bitmap and places it centered above the anchor. The
	 * matrix turns it by the item rotation, moves it to the anchor, shifts it back by half its
	 * width along the rotated x axis, then up along the rotated y axis by anchor height times
	 * scale plus gap plus label height. At rotation 0, with width 60, height 14, anchor y 20,
	 * scale 1 and gap 3, the label's top-left lands at ip.x - 30, ip.y - 37.
	 */
	private void drawLabel( Canvas canvas,
							final float[] anchor,
							final int offset,
							final Matrix m,
							String label,
							float itemRotation,
							Rect rect,
							float scale, PointF ip) {
		// Render the label text into its own bitmap, then rotate it with the item
		final Bitmap bm = Bitmap.createBitmap(rect.width()+2, rect.height()+5, Bitmap.Config.ARGB_4444);
		final Canvas labelCanvas = new Canvas(bm);
		// The baseline sits at three quarters of the bitmap height, so descenders fit in the
		// padded bottom.
		labelCanvas.drawText(label, 0, (labelCanvas.getHeight() * 3f)/4, whiteBold);
		labelCanvas.drawText(label, 0, (labelCanvas.getHeight() * 3f)/4, black);
		
		final double rad = Math.toRadians(itemRotation);
		final double cos = Math.cos(rad);
		final Matrix lM = new Matrix();
		lM.postRotate(itemRotation);
		
			// shift back to label position on canvas
		lM.postTranslate(ip.x, ip.y);
		
			// needs to be shifted by half width into negative value
		lM.postTranslate(+(float) (+(-rect.width()/2) * cos), +(float) (+(-rect.width()/2) * Math.sin(rad)));
			
			// needs to be shifted over the anchor + label dimension 
			// in rotated direction, negative because we need to move in reverse rotated y direction.
		lM.postTranslate(+(float) (+(-anchor[1] * scale - offset - rect.height()) * Math.sin(-rad)),
						 +(float) (+(-anchor[1] * scale - offset - rect.height()) * cos));
	
		Paint labelPaint = new Paint();
		labelPaint.setFilterBitmap(true);
		canvas.drawBitmap(bm, lM, labelPaint);
	}

	/**
	 * Bounds are measured with whiteBold, which has the same text size as black.
	 */
	private Rect calculateLabelRect(String label) {
		Rect rect = new Rect();
		
		whiteBold.getTextBounds(label, 0, label.length(), rect);
		
		return rect;
	}

	/**
	 * Zoom 16 maps to 1 and each level below it shrinks by 1.5: zoom 14 reads index 2, giving
	 * 0.444. Above 16 the scale stays 1. At levels below 7 the table runs out and 1.5 raised to
	 * (zoom - 16) is used instead, so zoom 5 gives about 0.0116.
	 */
	private float getZoomLevelDependendScale() {
		float zoomSclae = 0;
		// zoom level covered by the lookup table
		if (16 - mapView.getZoomLevel() < zoomLevelToScale.length &&
				16 - mapView.getZoomLevel() >= 0) {
			zoomSclae = zoomLevelToScale[16 - mapView.getZoomLevel()];
		}
		// zoomed in further than level 16
		else if (16 - mapView.getZoomLevel() < 0) {
			zoomSclae = 1;
		}
		// more than zoom level range
		else {
			zoomSclae = (float) Math.pow(1.5f, mapView.getZoomLevel() - 16  ); 	
		}
		
		return zoomSclae;
	
	}

	private void updateDirectionIndicator( final OverlayItemEntity me, Matrix m, double zoomLevelDependendScale) {
		SyGoLocation itemLocation;
		if (me.isAutoLocation()) {
			itemLocation = mapView.getGpsLocation();
		}
		else {
			itemLocation = me.getLocation();
		}
		
		if (itemLocation != null) {
			dirInd.setPosition(m);
			dirInd.setZoom(zoomLevelDependendScale);
		}
	}

	/**
	 * Replaces the draw set itself without touching the id map; that map then fills as icons are
	 * drawn.
	 */
	public synchronized void setVectorItems(final TreeSet<OverlayItemEntity> vectorItems) {
		this.sortedItems = vectorItems;
	}
	
	public synchronized void clear() {
		items.clear();
		sortedItems.clear();
	}
	
	/**
	 * A new entity built from the argument goes into the id map, while the argument itself goes
	 * into the sorted set. Any earlier entry with the same id is first removed from the set;
	 * TreeSet removal goes by compareTo, so it depends on the stored entity comparing equal to the
	 * one in the set. Returns false if the set already holds an equal element.
	 */
	public synchronized boolean add(final OverlayItemEntity overlayItem) {
		OverlayItemEntity newO = new OverlayItemEntity(overlayItem);
		OverlayItemEntity oldO = items.get(newO.getId());
		if (oldO != null) {
			sortedItems.remove(oldO);
		}
		items.put(newO.getId(), newO);
		return this.sortedItems.add(overlayItem);
	}

	
	public synchronized boolean contains(String id) {
		return items.containsKey(id);
	}
	
	/**
	 * Removes the item from both collections; a warning is logged when the set did not hold it.
	 */
	public synchronized void remove(String id) {
		OverlayItemEntity item = items.get(id);
		if (item != null) {
			if(!sortedItems.remove(item)) {
				SyGoLog.w(mName, "was not removed: " + id);
			}
			items.remove(id);
		}
	}

	public void setDirectionIndicator(DirectionIndicatorView dirInd) {
		this.dirInd = dirInd;
	}

	@Override
	protected void onDraw(Canvas canvas, OpenStreetMapView osmv) {
		if (sortedItems == null) {
			return;
		}
		
		TreeSet<OverlayItemEntity> renderItems = null;
		synchronized(this) {
			// use copy of items to avoid changes on items while iterating.
			renderItems = new TreeSet<OverlayItemEntity>(sortedItems);
		}
		
		// keep the current canvas matrix to map touch positions later
		canvasMatrix = canvas.getMatrix();
		
		// Circles are checked before paths; any other entity type is drawn as a bitmap.
		for (OverlayItemEntity item : renderItems) {
			if (item instanceof CircleOverlayEntity) {
				drawCircles(canvas, (CircleOverlayEntity) item);
			}
			else if (item instanceof PathOverlayEntity) {
				drawPath(canvas, (PathOverlayEntity) item);
			}
			else {
				drawBitMap(canvas, item);
			}
		}
		
	}

	@Override
	protected void onDrawFinished(final Canvas c, final OpenStreetMapView osmv) {
		
	}
	
	/**
	 * Reads segment 0 first, so the path needs at least one point. The outline is skipped when the
	 * fill and line colors are equal, because it would not show. The stroke width scales with
	 * zoom.
	 */
	private void drawPath(Canvas canvas, PathOverlayEntity item) {
		Path path = new Path();
		
		Point firstSegmentPoint = new Point();
		mapView.getProjection().toMapPixels(item.getSegments().get(0), firstSegmentPoint);
			
		path.moveTo(firstSegmentPoint.x, firstSegmentPoint.y);
		
		for (int i = 1; i < item.getNumberOfLineSegments(); ++i) {
			Point p = new Point();
			mapView.getProjection().toMapPixels(item.getSegments().get(i), p);
			path.lineTo(p.x, p.y);
		}
		
		if (item.getFillColor() != null) {
			// Closing the path adds an edge back to the first point, and the stroke drawn
			// afterward includes that edge too.
			path.close();
			
			Paint backgroundPaint = getPaint(Style.FILL, item.getFillColor());
			
			canvas.drawPath(path, backgroundPaint);
		}
		
		float zoomDependendScale = getZoomLevelDependendScale();
		
		if (item.getFillColor() == null || !item.getFillColor().equals(item.getLineColor())) {
			Paint paint = getPaint(Style.STROKE, item.getLineColor(), item.getLineWidth()  * zoomDependendScale);
			
			canvas.drawPath(path, paint);
		}
	}
	
	private Paint getPaint(Style paintStyle, String fillColor) {
		return getPaint(paintStyle, fillColor, 0);
	}

	private Paint getPaint(Style paintStyle, String fillColor, float strokeWidht)  {
		// The key joins all three values, for example "FF000080" + "STROKE" + "2.0".
		String key = fillColor + paintStyle + strokeWidht;
		
		Paint paint = paints.get(key);
		if (paint != null) {
			return paint;
		}
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidht);
		paint.setColor(parseColor(fillColor));
		paint.setStyle(paintStyle);
		
		paints.put(key, paint);
		
		return paint;
	}

	/**
	 * Expects at least eight characters in RRGGBBAA order and moves the last two to the front to
	 * get Android's #AARRGGBB; "FF000080" becomes "#80FF0000", a half-transparent red.
	 */
	private int parseColor(String colorString) {
		return Color.parseColor("#"
				+ colorString.substring(6, 8)
				+ colorString.substring(0, 6));
	}

	/**
	 * The radius in pixels comes from calculateRadius. Unlike drawPath, the stroke width is
	 * truncated to an int before the paint lookup.
	 */
	private void drawCircles(final Canvas canvas, final CircleOverlayEntity circle) {

		GeoPoint gp = Utils.getGeoPoint(circle.getLocation());
		Point center = mapView.getProjection().toMapPixels(gp, null);
		
		float width = calculateRadius(circle, gp);
		
		if (circle.getFillColor() != null) {
			Path path = new Path();
			path.addCircle(center.x, center.y, width, Direction.CW);
		
			Paint backgroundPaint = getPaint(Style.FILL, circle.getFillColor());
		
			canvas.drawPath(path, backgroundPaint);
		}
		
		double zoomDependendScale = getZoomLevelDependendScale();
		
		
		if (circle.getFillColor() == null || !circle.getFillColor().equals(circle.getLineColor())) {
			Paint paint = getPaint(Style.STROKE, circle.getLineColor(), (int) (circle.getLineWidth() * zoomDependendScale));
		
			canvas.drawCircle(center.x, center.y, width, paint);
		}
	}

	/**
	 * Projects the center and a point shifted east by the radius, converted to degrees of
	 * longitude, and takes their horizontal pixel distance as the on-screen radius.
	 */
	private float calculateRadius(CircleOverlayEntity circle, GeoPoint gp) {
		double newLong = longitudeDegreesFromMeters(circle.getRadius(),
				circle.getLocation().getLatitude());

		GeoPoint newLongGP = new GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6() + Utils.toE6(newLong));
		Point currentPos = mapView.getProjection().toMapPixels(gp, null);
		Point onBorder = mapView.getProjection().toMapPixels(newLongGP, null);
		return Math.abs(currentPos.x - onBorder.x);
	}

	/**
	 * One degree of longitude spans cos(latitude) × equator / 360 meters, about 111,319 m at the
	 * equator; 1000 m there is about 0.00898 degrees, and at latitude 60 the span halves.
	 */
	private double longitudeDegreesFromMeters(float meters, double atLat) {
		final double equator = 40075004.0;
		// At ±90 the cosine is zero, so the latitude is moved to 89 to avoid dividing by zero.
		if ( (Math.abs(atLat) - 90.0) % 180.0 == 0.0 ) atLat = 89.0;
		return meters / (Math.cos(Math.PI * atLat / 180.0) * equator / 360.0);
	}
	
	/**
	 * Maps the touch point from screen space into canvas space with the inverse of the matrix
	 * saved in onDraw. It then returns, in hash-map order, every cached item whose recorded anchor
	 * lies inside the square around the touch.
	 */
	public List<OverlayItemEntity> findCloseOverlayItems(float downPosX, float downPosY) {
		float[] downPt = {downPosX, downPosY};
		Matrix inverse = new Matrix();
		canvasMatrix.invert(inverse);
		inverse.mapPoints(downPt);
		
		if (DEBUG_CLICK_RECOGNITION) {
			SyGoLog.v("FindCloseOverlay","Map orientation is " + mapView.getMapOrientation());
			SyGoLog.v("FindCloseOverlay","Touch pos. is " + downPt[0] + "," + downPt[1]);
		}
		
		List<OverlayItemEntity> closeItems = new ArrayList<OverlayItemEntity>();
		
		synchronized (this) {
			Set<String> keySet = items.keySet();
			for (String id : keySet) {
				OverlayItemEntity item = items.get(id);
				
				if (item != null) {
					PointF p = item.getCanvasPosition();
					
					if (DEBUG_CLICK_RECOGNITION) {
						if (p != null) {
							SyGoLog.v("FindCloseOverlay", "DensDepEPS is for " + item.getType() + ": " + EPSILON * getZoomLevelDependendScale() * item.getScale());
							SyGoLog.v("FindCloseOverlay", item.getType() + ": pos. is " + p.x + "," + p.y);
						}
					}
					
					// Both axes must lie within the limit: at zoom 16 with item scale 1, a touch
					// 49 px away on each axis counts, but one 50 px away does not.
					if (p != null &&
						Math.abs(p.x - downPt[0]) < EPSILON * getZoomLevelDependendScale() * item.getScale() &&
						Math.abs(p.y - downPt[1]) < EPSILON * getZoomLevelDependendScale() * item.getScale()) {
						closeItems.add(item);
					}
				}
			}
		}
		
		if (DEBUG_CLICK_RECOGNITION) {
			SyGoLog.v("FindCloseOverlay","-------------------------");
		}

		return closeItems;
	}
	
}
