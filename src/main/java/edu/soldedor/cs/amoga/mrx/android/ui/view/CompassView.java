package edu.soldedor.cs.amoga.mrx.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.widget.ImageView;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;

import java.util.List;

/**
 * The CompassView is used to display a little Compass on the uppler right
 * corner of a Map. This Compass rotates the Map to the orientation set by 
 * the phones compass sensor and can be set to rotate automatically to the 
 * current orientation of the Map, if it is rotated by the user.
 * 
 */
public class CompassView extends ImageView implements SensorEventListener
{
	//**************************
	// A tag of the name for Log-Messages. Handed to the SyGoLog-class.

	private static final String mName = "MrX " + CompassView.class.getSimpleName();
	
	//**************************
	// When drawn onscreen the CompassView is resized to COMPASS_SIZE.
	
	private static final int COMPASS_SIZE = 65;
	
	//**************************
	// Stores all available orientations available to the Compass.

	private float rotation = 0.0f;
	/**
	 * realRotation is the latest whole-degree reading, and rotation is its smoothed value, used
	 * for the needle. orientation is the rose angle, which follows rotation only while autoRotate
	 * is on.
	 */
	private float realRotation = 0.0f;
	private int orientation = 0;

	//**************************
	// Contains the manager for all sensorlisteners. Is allocated when needed.
	
	private SensorManager sensorManager;

	//**************************
	// The context is needed to remove the listeners for the sensors.

	private Context context;

	//**************************
	// States if the CompassView is just initialized or not.
	
	private boolean init = true;

	/**
	 * Weight kept from the previous rotation on each reading. At 0.9 each new reading moves the
	 * needle by a tenth of the gap.
	 */
	private float viscosity = 0.9f;

	private boolean autoRotate = false;

	private MapView mapView = null;

	private Bitmap rose;

	private Bitmap needle;
	
	/**
	 * Loads and scales the bitmaps of the Compass and registers the sensor listeners.
	 * @param context	android context
	 * @param attrs		attributes of the Compasse
	 */
	public CompassView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		
		//load bitmaps and adjust size
		rose = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass_rose_2);
		// Both bitmaps are COMPASS_SIZE square, so onDraw can rotate them around the same pivot,
		// (32, 32).
		rose = Bitmap.createScaledBitmap(rose, COMPASS_SIZE, COMPASS_SIZE, true);

		needle = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass_needle_2);
		needle = Bitmap.createScaledBitmap(needle, COMPASS_SIZE, COMPASS_SIZE, true);

		// Listening starts at construction and stops in onDetachedFromWindow.
		registerSensorListener(context);
	}

	/**
	 * Helper method for the easy start of the SensorListeners.
	 * @param context	needed to register the listener
	 */
	private void registerSensorListener(Context context)
	{
		SyGoLog.i(mName, "Registering SensorListener");

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		//register listeners to all sensors of the phone, that could sense orientation
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		for (Sensor s : sensors) {
			sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * Removes the listeners, if it is not done automatically.
	 * 
	 * @param context       android context
	 */
	private void unregisterSensorListener(Context context)
	{
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
	}

	/**
	 * draws the Compass rose rotated to the current orientation and, once a
	 * sensor value has arrived, the Compassnedle.
	 * @param canvas	a Canvas to draw the CompassView
	 */
	@Override
	public void onDraw(Canvas canvas)
	{
		Paint p = new Paint();

		p.setFilterBitmap(true);
		p.setAntiAlias(true);
		
		//prepare the Matrix to rotate the drawn bitmap at the location the view has in the app
		Matrix m;
		m = new Matrix();
		// The needle is only drawn after the first valid sensor value, since rotation means
		// nothing before that.
		m.postRotate(orientation, COMPASS_SIZE / 2, COMPASS_SIZE / 2);
		//draw the compass rose
		canvas.drawBitmap(rose, m, p);
		//draw the pointer
		if (!init) {
			// The rose and needle share one Matrix. reset drops the rose rotation so the needle
			// turns by rotation alone.
			m.reset();
			m.postRotate(rotation, COMPASS_SIZE / 2, COMPASS_SIZE / 2);
			canvas.drawBitmap(needle, m, p);
		}
		
		// Called after drawing the rose and needle, so the ImageView's own content, if any,
		// appears on top.
		super.onDraw(canvas);
	}

	/**
	 * This method is called by android, if the accuracy of the set sensors changes.
	 * The accuracy on board is not read out and nothing is done.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		//nothing to do here
	}

	/**
	 * This method is called by android, if a sensor value changed.
	 * @param event The SensorEvent is analysed and the new value integrated
	 * 				into the fluent rotation.
	 */
	public void onSensorChanged(SensorEvent event)
	{
		// values[0] is the azimuth in degrees. 360 minus it turns the needle against the heading,
		// so azimuth 90 gives 270, and the int cast drops fractions.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			//filter for compass values
			realRotation = (int) (360 - event.values[0]);
			// The strict bounds skip readings of exactly 0 or 360.
			if (realRotation < 360 && realRotation > 0) {
				//filter occuring values to ensure a tolerable fluently rotation
				if (init) {
					// The first valid reading is taken as is, which also makes the needle visible.
					init = false;
					rotation = realRotation;
				} else if ((int) (Math.max(realRotation, rotation) - Math.min(realRotation, rotation)) > 180) //TODO: Improve Effektivity!
				{//Correction for differences near 0-position on the scale
					// Across north, both angles are shifted by 180 before blending and shifted
					// back, so the needle takes the short way. Rotation 350 and reading 10 become
					// 170 and 190, blend to 172, and return as 352 rather than swinging to 316.
					// The int casts drop fractions in this branch.
					rotation = (viscosity * ((((int) rotation + 180) % 360)) + (1 - viscosity) * ((realRotation + 180) % 360));
					rotation = ((int) rotation + 180) % 360;
				} else
					rotation = (viscosity * rotation + (1 - viscosity) * realRotation);
				
				// With autorotation on, the rose and the map follow the smoothed heading.
				if (autoRotate && mapView != null) {
					orientation = (int) rotation;
					mapView.requestMapOrientation((int) rotation);
				}

				// Only this view's drawing area is invalidated.
				Rect rect = new Rect();
				getDrawingRect(rect);
				invalidate(rect);
			}//else: only values between 0 and 360 are valid and needed
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		unregisterSensorListener(context);
		super.onDetachedFromWindow();
	}

	/**
	 * Sets the orientation of the CompassView and ends the autorotation, if active.
	 */
	private void setOrientation(int orientation)
	{
		// Turns autorotation off and removes the rose highlight. The map is only asked to turn
		// when autorotation was on.
		this.orientation = orientation;
		if (autoRotate) {
			activateRose(false);
			autoRotate = false;
			if (mapView != null)
				mapView.requestMapOrientation(orientation);
		}
	}

	/**
	 * Sets the Map associated to this CompassView and whether this view should
	 * autorotate the Map to this associated CompassView or not.
	 * @param mapView Map back-referenced by this CompassView.
	 * @param autorotate Whether the Map should rotate automatically or not.
	 */
	public void setOrientation(MapView mapView, boolean autorotate)
	{
		// The map reference is kept either way, even when null. false resets the rose to 0 and
		// ends autorotation. true highlights the rose, and orientation then follows the next
		// sensor readings.
		this.mapView = mapView;
		
		if (!autorotate)
			setOrientation(0);
		else {
			autoRotate = autorotate;
			activateRose(true);
		}
	}

	/**
	 * Gives back the state, if the Map associated to this CompassView is
	 * currently rotated to the orientation of this CompassView.
	 * @return	True if Map is rotated automatically to this compassview, or false
	 * 			if not.
	 */
	public boolean isAutoRotate()
	{
		return autoRotate;
	}

	/**
	 * Lightens or darkens the rose by loading the associated bitmap and
	 * invalidates the CompassView for the Map it is associated to. TODO: Still necessary? ONly un-/if(autorotate)
	 * @param activation Decides if the rose should be lightened or darkened.
	 */
	private void activateRose(boolean activation)
	{
		// Each call decodes and rescales the bitmap again.
		if (activation) {
			rose = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass_rose_2_highlight);
			rose = Bitmap.createScaledBitmap(rose, COMPASS_SIZE, COMPASS_SIZE, true);
		} else {
			rose = BitmapFactory.decodeResource(context.getResources(), R.drawable.compass_rose_2);
			rose = Bitmap.createScaledBitmap(rose, COMPASS_SIZE, COMPASS_SIZE, true);
		}
		invalidate();
	}
}
