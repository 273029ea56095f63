package edu.soldedor.cs.amoga.mrx.android.model.viewobjects;

import android.content.Context;
import android.graphics.Bitmap;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.OverlayItemEntity;

import java.util.HashMap;

/**
 * An {@link OverlayItemEntity} that represents a circle object.
 * 
 */
public class CircleOverlayEntity extends VectorOverlayItemEntity {
	/**
	 * Overlay changes arrive as parameter maps using the short keys "cr", "lc", "fc" and "lw",
	 * which toString repeats.
	 */
	private static final long serialVersionUID = 6477263327775788600L;

	private float radius;
	private String lineColor;
	private String fillColor;
	private float lineWidth;

	public CircleOverlayEntity(Action actionMessage) {
		super(actionMessage);
	}

	public CircleOverlayEntity(OverlayItemEntity overlayItemEntity) {
		super(overlayItemEntity);
	}

	public CircleOverlayEntity(String uniqueId, String type, double lat, double lon,
			float[] imageAnchor, double imageAlpha, double scale,
			double overlayFactor, String action, int rotation) {
		super(uniqueId, type, lat, lon, imageAnchor, imageAlpha, scale, overlayFactor,
				action, rotation);
	}

	/**
	 * Instantiates a new circle overlay entity.
	 * 
	 * @param id
	 *            the id
	 * @param parameters
	 *            the parameters
	 */
	public CircleOverlayEntity(String id, HashMap<String, String> parameters) {
		// "cr" and "lw" must be present and numeric. A missing key throws NullPointerException and
		// bad text throws NumberFormatException. "lc" and "fc" may be absent and then stay null.
		super(id);
		this.radius = Float.parseFloat(parameters.get("cr"));
		this.lineColor = parameters.get("lc");
		this.fillColor = parameters.get("fc");
		this.lineWidth = Float.parseFloat(parameters.get("lw"));
	}

	@Override
	public Bitmap getBitmap(Context context) {
		return null;
	}

	/**
	 * Gets the radius.
	 * 
	 * @return the radius
	 */
	public float getRadius() {
		return radius;
	}

	/**
	 * Gets the line color.
	 * 
	 * @return the line color
	 */
	public String getLineColor() {
		return lineColor;
	}

	/**
	 * Gets the fill color.
	 * 
	 * @return the fill color
	 */
	public String getFillColor() {
		return fillColor;
	}

	/**
	 * Gets the line width.
	 * 
	 * @return the line width
	 */
	public float getLineWidth() {
		return lineWidth;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": id=" + getId() + ", cr="
				+ getRadius() + ",fc=" + getFillColor() + ",lw="
				+ getLineWidth() + ",lc=" + getLineColor();
	}

	/**
	 * Updates the properties of this object according to the modify command
	 * provided by the action.
	 * 
	 * @param action
	 *            the action containing the modify command and therefore new
	 *            properties
	 * @return true, if successful
	 */
	@Override
	public boolean update(Action action) {
		boolean result = false;
		// The circle's own fields change only when the inherited update succeeds. Otherwise they
		// keep their values and false is returned.
		if ((result = super.update(action)) == true) {
			fillColor = update(fillColor, action, "fc");
			lineColor = update(lineColor, action, "lc");
			lineWidth = update(lineWidth, action, "lw");
			radius = update(radius, action, "cr");
		}
		return result;
	}

}
