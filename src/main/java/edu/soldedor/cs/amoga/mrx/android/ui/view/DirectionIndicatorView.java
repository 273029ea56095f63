package edu.soldedor.cs.amoga.mrx.android.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;

import java.util.List;

/**
 * This view shows a small arrow next to the Userposition on the map, wich
 * direction depends on the phones Orientation.
 * 
 */
public class DirectionIndicatorView extends ImageView implements SensorEventListener
{
	//**************************
	// A tag of the name for Log-Messages. Handed to the SyGoLog-class.

	private static final String mName = "MrX " + DirectionIndicatorView.class.getSimpleName();
	
	//**************************
	// When drawn onscreen the indicator is resized to DIRIND_SIZE.

	private static final int DIRIND_SIZE = 25;
	
	//**************************
	// The direction the Indicator is pointing to.

	private float rotation = 0.0f;
	
	//**************************
	// Handles the sensor events.

	private SensorManager sensorManager;

	//**************************
	// The context is needed to remove the listeners for the sensors.

	private Context context;
	
	//**************************
	// The current position of the Userposition or moved to arrow.

	private Matrix position;

	/**
	 * Stays 0 until setZoom is called, so the (3, 15) offset in onDraw has no effect before then.
	 */
	private float zoomDependendScale;

	private Bitmap directionIndicator;
	
	public DirectionIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;

		directionIndicator = BitmapFactory.decodeResource(context.getResources(), R.drawable.direction_indicator);
		directionIndicator = Bitmap.createScaledBitmap(directionIndicator, DIRIND_SIZE, DIRIND_SIZE, true);
		
		// register listeners
		registerSensorListener(context);
	}

	/**
	 * Helper method for registering the listeners
	 * 
	 * @param context
	 *            android context
	 */
	private void registerSensorListener(Context context)
	{
		SyGoLog.i(mName, "Registering SensorListener");

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		for (Sensor s : sensors) {
			// Uses SENSOR_DELAY_UI, a slower rate than the compass.
			sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * Helper method for removing the listeners
	 * 
	 * @param context
	 *            android context
	 */
	private void unregisterSensorListener(Context context)
	{
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		// Nothing is drawn until setPosition supplies a matrix.
		if (position != null) {
			Paint p = new Paint();

			p.setFilterBitmap(true);
			p.setAntiAlias(true);

			Matrix trans = new Matrix();
			Matrix m;

			m = new Matrix();
			m.reset();
			trans.reset();
			// Order matters: the arrow is rotated about (12, -6) in its own coordinates, then
			// mapped to the user position, then shifted by (3, 15) scaled by zoom. At zoom 2 it
			// moves 6 px right and 30 px down.
			m.postRotate(rotation, DIRIND_SIZE / 2, -DIRIND_SIZE / 4); //TODO: refactor
			m.postConcat(position);
			trans = new Matrix();
			trans.reset();
			trans.postTranslate(3 * zoomDependendScale, 15 * zoomDependendScale);
			m.postConcat(trans);

			canvas.drawBitmap(directionIndicator, m, p);

			super.onDraw(canvas);
		}
	}

	/**
	 * This method is called by android as soon as the accuracy of the sensor
	 * changes. The method should be implemented, but is escpecially not
	 * necessary for our purpose.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// nothing to do here
	}

	/**
	 * Handles the rotational information from the sensor.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// Azimuth plus 180 ranges from 180 to 540, and rotation angles repeat every 360, so no
			// wrapping is needed. A hidden view becomes visible on the first reading.
			rotation = 180 + event.values[0]; //TODO: refactor
			setVisibility(View.VISIBLE);
			invalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		unregisterSensorListener(context);
		super.onDetachedFromWindow();
	}
	
	/**
	 * Sets the position of this indicator.
	 */
	public void setPosition(Matrix m)
	{
		// The matrix is stored, not copied, and no redraw is requested, so it takes effect on the
		// next draw.
		this.position = m;
	}

	/**
	 * Sets the zoom to scale the position of the indicator consequently.
	 */
	public void setZoom(double scale)
	{
		zoomDependendScale = (float) scale;
	}
}
