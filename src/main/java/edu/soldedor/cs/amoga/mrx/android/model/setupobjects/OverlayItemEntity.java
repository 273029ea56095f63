/*
 * A map overlay item whose location, image anchor, alpha, scale, overlay factor, rotation, label,
 * related user and website come from constructors or from actions of item kind "o". update applies
 * each keyed parameter only when the base check matches type and id. When a value cannot be
 * parsed, it returns false instead of throwing, and keeps whatever it had already changed.
 * compareTo orders items by overlay factor, then higher latitude first, then id, and hashCode
 * follows the id in line with the base equals. getScaledOffset projects the location to map pixels
 * and shifts it back by the scaled image anchor, which defaults to the bitmap centre.
 */
package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.io.Serializable;

import org.andnav.osm.views.OpenStreetMapView;

public class OverlayItemEntity extends ItemEntity implements
		Comparable<OverlayItemEntity>, Serializable {

	private static final long serialVersionUID = -127007848723702364L;
	private final static String TAG = "MrX "
			+ OverlayItemEntity.class.getSimpleName();
	private SyGoLocation location;
	/**
	 * Null means not yet known; getImageAnchor then derives it from the bitmap centre.
	 */
	private float[] imageAnchor = null;
	private double imageAlpha = 1.0;
	private double scale = 1.0;
	private double overlayFactor = -1;
	private String action = "";
	private String label;
	private String relatedUserId;
	private int rotation = 0;
	private boolean autoLocation = false;
	private String website = null;
	private static final double PLAYER_OVERLAY_FACTOR = 1.0;
	private PointF canvasPosition=null;

	public synchronized void setLocation(SyGoLocation location) {
		this.location = location;
	}

	/**
	 * Creates a new overlay item.
	 * 
	 * @param act
	 *            The creating action.
	 */
	public OverlayItemEntity(Action act) {
		super("o", act.getIdentifier(), act.getParameters().get("t"));

		// Location stays null unless the action carries both "lt" and "lg".
		update(act);
	}

	/**
	 * Clones an overlay item.
	 * 
	 * @param o
	 *            The overaly item to clone.
	 */
	public OverlayItemEntity(OverlayItemEntity o) {
		super("o", o.getId(), o.getType());
		// A missing source location becomes (0, 0) rather than null; a present one is copied into
		// a new object.
		if (o.location != null)
			this.location = new SyGoLocation(o.location.getLatitude(),
					o.location.getLongitude());
		else
			this.location = new SyGoLocation(0.0, 0.0);
		// The anchor array is shared with the source, not copied; canvasPosition is not carried
		// over and starts null.
		this.imageAnchor = o.imageAnchor;
		this.imageAlpha = o.imageAlpha;
		this.scale = o.scale;
		this.overlayFactor = o.overlayFactor;
		this.action = o.action != null ? new String(o.action) : null;
		this.rotation = o.rotation;
		this.website = o.website;
		this.label = o.label;
		this.relatedUserId = o.relatedUserId;
		this.autoLocation = o.autoLocation;
	}

	/**
	 * Creates a overlay item with unset/default values.
	 * 
	 * @param id
	 *            Unique identifier of the of the overlay item.
	 * 
	 */
	public OverlayItemEntity(String id) {
		super("o", id);
	}

	public OverlayItemEntity(String type, String id) {
		// The first argument sets the item kind, not the type, so update accepts only actions of
		// that kind.
		super(type, id);
	}

	public OverlayItemEntity(String uniqueId, String type, double lat,
			double lon, float[] imageAnchor, double imageAlpha, double scale,
			double overlayFactor, String action, int rotation, String website) {
		super("o", uniqueId, type);
		this.location = new SyGoLocation(lat, lon);
		this.imageAnchor = imageAnchor;
		this.imageAlpha = imageAlpha;
		this.scale = scale;
		this.overlayFactor = overlayFactor;
		this.action = action;
		this.rotation = rotation;
		this.website = website;
	}

	public PointF getCanvasPosition() {
		return canvasPosition;
	}

	public void setCanvasPosition(PointF screenPosition) {
		this.canvasPosition = screenPosition;
	}

	/**
	 * Updates the OverlayItemEntity with a "o" action. Returns false if the
	 * action does not address this item or its values could not be parsed.
	 */
	@Override
	public boolean update(Action act) {
		// Fields are assigned in order, so a failure at "r" leaves "t", "a", "A", "s" and "o"
		// already applied.
		if (super.update(act)) {
			try {
				this.type = ItemEntity.update(type, act, "t");
				this.action = ItemEntity.update(action, act, "a");
				this.imageAlpha = ItemEntity.update(imageAlpha, act, "A");
				this.scale = ItemEntity.update(scale, act, "s");
				this.overlayFactor = ItemEntity.update(overlayFactor, act, "o");
				this.rotation = ItemEntity.update(rotation, act, "r");
				this.label = ItemEntity.update(label, act, "l");
				this.relatedUserId = ItemEntity.update(relatedUserId, act, "ru");
				this.autoLocation = ItemEntity.update(autoLocation, act, "al");
				this.website = ItemEntity.update(website, act, "w");

				// Location changes only when both coordinates are present; one alone is ignored.
				if (act.getParameters().get("lt") != null
						&& act.getParameters().get("lg") != null)
					this.location = new SyGoLocation(Double.valueOf(act
							.getParameters().get("lt")), Double.valueOf(act
							.getParameters().get("lg")));

				if (act.getParameters().get("c") != null) {
					String xy = act.getParameters().get("c");
					// The format is "x,y": "12,30" gives anchor (12.0, 30.0). A value without a
					// comma throws StringIndexOutOfBoundsException, which is caught below, so
					// update returns false. An empty side, as in "12,", leaves the anchor as it
					// was.
					String x = xy.substring(0, xy.indexOf(','));
					String y = xy.substring(xy.indexOf(',') + 1, xy.length());
					if (x != null && !x.equals("") && y != null
							&& !y.equals("")) {
						imageAnchor = new float[2];
						imageAnchor[0] = Float.parseFloat(x);
						imageAnchor[1] = Float.parseFloat(y);
					}
				}

				return true;
			} catch (NumberFormatException e) {
			} catch (NullPointerException e) {
			} catch (StringIndexOutOfBoundsException e) {
			}
			return false;
		} else {
			return false;
		}
	}

	public String getLabel() {
		return label;
	}

	public String getRelatedUserId() {
		return relatedUserId;
	}

	public boolean isAutoLocation() {
		return autoLocation;
	}

	public SyGoLocation getLocation() {
		return location;
	}

	/**
	 * Returns the anchor point for setting up an overlay item graphic.
	 * 
	 * @param context
	 * @return float array with anchor point (x_anchor, y_anchor)
	 */
	public float[] getImageAnchor(Context context) {
		// Integer division comes first: a 65 by 48 bitmap gives (32.0, 24.0); without a bitmap the
		// anchor stays null and null is returned.
		if (imageAnchor == null) {
			bitmap = getBitmap(context);
			if (bitmap != null)
				this.imageAnchor = new float[] { bitmap.getWidth() / 2,
						bitmap.getHeight() / 2 };
		}
		return imageAnchor;
	}

	protected void setImageAnchor(float[] anchor) {
		this.imageAnchor = anchor;
	}

	public double getImageAlpha() {
		return imageAlpha;
	}

	public double getScale() {
		return scale;
	}

	public double getOverlayFactor() {
		return overlayFactor;
	}

	public String getAction() {
		return action;
	}

	public int getRotation() {
		return rotation;
	}

	@Override
	public Action getUseAction() {
		// Overlay items have no use action.
		return null;
	}

	public String getWebsite() {
		return website;
	}

	@Override
	public int compareTo(OverlayItemEntity another) {

		int result = -1;
		if (overlayFactor < another.getOverlayFactor())
			result = -1;
		else if (overlayFactor > another.getOverlayFactor())
			result = 1;
		else {
			SyGoLocation myLoc = this.getLocation();
			SyGoLocation otherLoc = another.getLocation();
			double diff = 0;
			// With a location missing, the error is logged and diff stays 0, so ordering falls
			// back to the ids, which must then be non-null.
			if (myLoc != null && otherLoc != null)
				diff = myLoc.getLatitude() - otherLoc.getLatitude();
			else {
				SyGoLog.e(TAG, "Comparing overlay items failed, location is missing: " + myLoc + ", " + otherLoc);
			}
			// Equal latitudes order by id; a positive diff, meaning this item lies further north,
			// sorts this item first.
			if (diff == 0)
				result = this.getId().compareTo(another.getId());
			else if (diff > 0)
				result = -1;
			else
				result = 1;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Matches the base equals: equal ids give equal hashes, and an item without an id uses
		// identity.
		return id == null ? super.hashCode() : getId().hashCode();
	}

	@Override
	public String toString() {
		return getClass().getName() + ", file " + getFilename();
	}

	public Point getScaledOffset(Canvas canvas,
			SyGoLocation itemLocation, double scaleFactor,
			OpenStreetMapView mapView) {
		Point offset = null;
		// Returns null, after a warning, when no location is given.
		if (itemLocation == null)
			SyGoLog.w(TAG, "overlay item location is null.");
		else {
			offset = mapView.getProjection().toMapPixels(
					itemLocation.getGeoPoint(), null);

			// The anchor must come from an action, a constructor or the bitmap, or indexing it
			// throws NullPointerException.
			float[] imageAnchor = getImageAnchor(mapView.getContext());

			// For anchor (32, 24), scaleFactor 2 and scale 0.5, the shift is (32, 24), so a
			// projected point (100, 200) becomes (68, 176).
			final double imageAnchorX = imageAnchor[0] * scaleFactor * scale;
			final double imageAnchorY = imageAnchor[1] * scaleFactor * scale;

			// Compound assignment truncates back to int: 100 minus 32.5 gives 67.
			offset.x -= imageAnchorX;
			offset.y -= imageAnchorY;
		}
		return offset;
	}
}
