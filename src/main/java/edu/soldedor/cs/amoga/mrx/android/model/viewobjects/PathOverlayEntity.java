/*
 * Builds a path overlay from a parameter map: the colors "lc" and "fc", the width "lw", the point
 * count "lN", then numbered latitude/longitude pairs "lt1"/"lg1", "lt2"/"lg2" and so on, turned
 * into GeoPoints by Utils.getGeoPoint. update first lets the superclass accept the action, then
 * reads the same keys and rebuilds the point list. Points the action leaves out keep their old
 * position. getBitmap returns null.
 */
package edu.soldedor.cs.amoga.mrx.android.model.viewobjects;

import android.content.Context;
import android.graphics.Bitmap;

import edu.soldedor.cs.amoga.mrx.android.helpers.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.OverlayItemEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.andnav.osm.util.GeoPoint;

/**
 * This class represents a path object.
 * 
 */
public class PathOverlayEntity extends VectorOverlayItemEntity {
	
	private static final long serialVersionUID = -4653611674202565861L;
	private String lineColor;
	private String fillColor;
	private float lineWidth;
	/**
	 * Set from "lN"; after the parameter constructor it equals segments.size().
	 */
	private int numberOfLineSegments;
	/**
	 * Holds the path's points in order; getSegments returns this list itself.
	 */
	private List<GeoPoint> segments = new ArrayList<GeoPoint>();
	
	/**
	 * @return the lineColor
	 */
	public String getLineColor() {
		return lineColor;
	}

	/**
	 * @return the fillColor
	 */
	public String getFillColor() {
		return fillColor;
	}

	/**
	 * @return the lineWidth
	 */
	public float getLineWidth() {
		return lineWidth;
	}

	/**
	 * @return the numberOfLineSegments
	 */
	public int getNumberOfLineSegments() {
		return numberOfLineSegments;
	}

	/**
	 * @return the segments
	 */
	public List<GeoPoint> getSegments() {
		return segments;
	}

	public PathOverlayEntity(Action actionMessage) {
		super(actionMessage);
	}

	public PathOverlayEntity(OverlayItemEntity overlayItemEntity) {
		super(overlayItemEntity);
	}

	public PathOverlayEntity(String uniqueId, String type, double lat, double lon,
			float[] imageAnchor, double imageAlpha, double scale,
			double overlayFactor, String action, int rotation) {
		super(uniqueId, type, lat, lon, imageAnchor, imageAlpha, scale, overlayFactor,
				action, rotation);
	}

	/**
	 * "lw", "lN" and every "lt"/"lg" pair up to the count must be present and numeric, or parsing
	 * throws. For example, lN=2 reads lt1/lg1 and lt2/lg2.
	 */
	public PathOverlayEntity(String id, HashMap<String, String> parameters) {
		super(id);
		lineColor = parameters.get("lc");
		fillColor = parameters.get("fc");
		lineWidth = Float.parseFloat(parameters.get("lw"));
		numberOfLineSegments = Integer.parseInt(parameters.get("lN"));
		// segment coordinates are numbered starting at 1
		for (int i = 1; i <= numberOfLineSegments; i++) {
			segments.add(Utils.getGeoPoint(Double.parseDouble(parameters.get("lt"+i)), Double.parseDouble(parameters.get("lg"+i))));
		}
	}

	@Override
	public Bitmap getBitmap(Context context) {
		return null;
	}

	@Override
	public boolean update(Action action) {
		boolean result = false;
		if ((result = super.update(action)) == true) {
			fillColor = update(fillColor, action, "fc");
			lineColor = update(lineColor, action, "lc");
			lineWidth = update(lineWidth, action, "lw");
			// The new count must be known before the loop, since it sets how many points are
			// rebuilt.
			numberOfLineSegments = update(numberOfLineSegments, action, "lN");
			// points the action leaves out stay where they were
			List<GeoPoint> points = new ArrayList<GeoPoint>();
			// Example: an old path of 3 points and an action with lN=2 and only lt2/lg2 keep old
			// point 1, take new point 2 and drop old point 3. If the count grows, each new index
			// must carry "lt", or segments.get(i - 1) runs past the old list and throws.
			for (int i = 1; i <= numberOfLineSegments; i++) {
				// Only "lt" decides whether a point is replaced; when it is present "lg" must be
				// too.
				String lat = action.getParameters().get("lt" + i);
				points.add(lat == null ? segments.get(i - 1) : Utils.getGeoPoint(Double.parseDouble(lat),
						Double.parseDouble(action.getParameters().get("lg" + i))));
			}
			// The list is replaced, not edited, so a list fetched earlier through getSegments
			// keeps the old points.
			segments = points;
		}
		return result;
	}
	
}
