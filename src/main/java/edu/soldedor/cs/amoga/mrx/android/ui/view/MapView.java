/*
 * An OpenStreetMapView that rotates the map by a requested orientation plus, in automatic mode, an
 * angle taken from the orientation sensor and snapped to 22.5-degree steps. forceMapOrientation
 * sets the mode and can lock it, so that requestMapOrientation is then ignored. A negative value
 * registers the sensor listener; any other value unregisters it and zeroes the sensor angle. The
 * drawn orientation is always mapOrientation plus sensorOrientation. Zoom changes are forwarded to
 * at most one listener.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;

import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.SyGoLocation;

import java.util.List;

import org.andnav.osm.views.OpenStreetMapView;

public class MapView extends OpenStreetMapView implements SensorEventListener {

	private static final String mName = "MrX " + MapView.class.getSimpleName();

	private static float SNAP_TO = 22.5f;
	/**
	 * Half a snap step: roll changes and snapped-angle changes at or below 11.25 degrees are
	 * ignored.
	 */
	private static float EPSILON = SNAP_TO / 2;
	private SensorManager sensorManager;
	private float sensorOrientation = 0;
	private int mapOrientation;

	private SyGoLocation gpsLocation;

	private boolean isScrolling = false;
	private float oldRoll = 0;
	private boolean orientationIsForced = false;
	
	private ZoomChangedListener zoomListener = null;
	
	public static abstract class ZoomChangedListener {
		public abstract void zoomChanged();
	}

	/**
	 * Only one listener is held, so registering replaces the previous one.
	 */
	public void registerZoomListener(ZoomChangedListener zhl){
		zoomListener = zhl;
	}
	
	public void unregisterZoomListener(){
		zoomListener = null;
	}
	
	@Override
	protected void zoomChanged() {
		if(zoomListener != null){
			zoomListener.zoomChanged();
		}
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	private void registerSensorListener(Context context) {
		SyGoLog.i(mName, "Registering SensorListener");
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);

		List<Sensor> sensors = sensorManager
				.getSensorList(Sensor.TYPE_ORIENTATION);

		// The listener is registered on every orientation sensor listed, and
		// unregisterListener(this) later removes all of them at once.
		for (Sensor s : sensors) {
			sensorManager.registerListener(this, s,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	private void unregisterSensorListener(Context context) {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
		// Zeroing this makes manual and disabled modes draw at mapOrientation alone.
		sensorOrientation = 0;
	}

	@Override
	public void onDraw(Canvas c) {
		super.onDraw(c);
	}

	public void setGpsLocation(SyGoLocation loc) {
		this.gpsLocation = loc;
	}

	/**
	 * Negative means automatic and locks the mode; 0 clears the lock and turns rotation off; a
	 * positive value sets a manual angle but keeps the current lock state.
	 */
	public void forceMapOrientation(int orientation) {
		this.mapOrientation = orientation;

		/* automatic orientation requested */
		if (orientation < 0) {
			orientationIsForced = true;
			// The null check avoids registering the listener twice when automatic mode is
			// requested again.
			if (this.sensorManager == null)
				registerSensorListener(getContext());
			updateDrawOrientation();

			/* disabled orientation requested */
		} else if (this.mapOrientation == 0) {
			orientationIsForced = false;

			unregisterSensorListener(getContext());
			updateDrawOrientation();
			invalidate();

		/* manual orientation requested */
		} else {
			unregisterSensorListener(getContext());
			updateDrawOrientation();
			invalidate();
		}
	}

	/**
	 * Has no effect while a forced automatic orientation is active; a non-negative value here is
	 * treated as turning the sensor off.
	 */
	public void requestMapOrientation(int orientation) {
		if (orientationIsForced == false) {
			this.mapOrientation = orientation;

			/* automatic orientation requested */
			if (this.mapOrientation < 0) {
				if (this.sensorManager == null)
					registerSensorListener(this.getContext());
				updateDrawOrientation();

			/* disabled orientation requested */
			} else {
				unregisterSensorListener(this.getContext());
				updateDrawOrientation();
				invalidate();
			}
		}
	}

	private void updateDrawOrientation() {
		// In automatic mode the negative mapOrientation is still added, so the result is the
		// sensor angle shifted by that value.
		this.setMapOrientation(this.mapOrientation
				+ (int) this.sensorOrientation);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		this.isScrolling = true;
	}

	public void setScrolling(boolean isScrolling) {
		this.isScrolling = isScrolling;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			float newOrientation;

			float roll = event.values[2];
			float pitch = event.values[1];

			// check whether roll has changed -> if not, return immediately
			if (Math.abs(roll - this.oldRoll) <= EPSILON) {
				return;
			} else {
				SyGoLog.v(mName, "Update change was bigger than EPS, updating ...");
				SyGoLog.v(mName, "old orientation: " + this.sensorOrientation + " new roll: " + roll + " new pitch " + pitch);
			}

			// Example: roll 40 with pitch 10 gives 180 - 40 = 140, and 140 / 22.5 = 6.22 rounds to
			// 6, giving 135.
			if (pitch >= 0) {
				newOrientation = 180 - roll;
			} else {
				newOrientation = roll;
			}

			// snap to nearest 22.5 degree, if remainder < 22.5/2 floor, ceil otherwise.
			newOrientation = Math.round(newOrientation / SNAP_TO) * SNAP_TO;

			// check if value changed
			if (Math.abs(this.sensorOrientation - newOrientation) > EPSILON) {
				this.sensorOrientation = newOrientation;
				SyGoLog.v(mName, "new orientation: " + this.sensorOrientation);
				this.updateDrawOrientation();
			}



			oldRoll = roll;
		}

	}

	public SyGoLocation getGpsLocation() {
		return gpsLocation;
	}

}
