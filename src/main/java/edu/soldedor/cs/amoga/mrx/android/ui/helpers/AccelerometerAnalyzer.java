/*
 * Detects device shakes from accelerometer readings and notifies registered observers. The
 * constructor picks the first accelerometer the SensorManager reports; start() registers this
 * object for sensor events and stop() unregisters it. Each event that arrives at least 100 ms
 * after the last accepted one is compared with the stored previous sample. If the scaled change
 * exceeds the threshold, shaken() is called on every observer. The last_* and lastUpdate fields
 * carry state from one event to the next, so detection depends on a continuous stream of events
 * while registered.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.helpers;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashSet;
import java.util.List;

/**
 * 
 * Notifies registered observers through the {@link AccelerometerListener} interface when a shake is detected.
 * 
 */
public class AccelerometerAnalyzer implements SensorEventListener
{
    /**
     * Indices into SensorEvent.values for the three axes, taken from the SensorManager constants.
     */
    private final int DATA_X = SensorManager.DATA_X;
    private final int DATA_Y = SensorManager.DATA_Y;
    private final int DATA_Z = SensorManager.DATA_Z;

    /**
     * Minimum scaled change, in the units computed in onSensorChanged, that counts as a shake.
     */
    private static final int FORCE_THRESHOLD = 850;

    private float last_x, last_y, last_z;
    private float current_x, current_y, current_z;
    private float currenForce;
    
    /**
     * Time in ms of the last accepted sample. The -1 lets the first event pass the 100 ms gate,
     * and that event divides by roughly the full current time, so its force stays far below the
     * threshold.
     */
    private long lastUpdate = -1;
    private long currentTime = -1;

    private List<Sensor> sensors;
    private Sensor sensor;
    private SensorManager sensorManager;
    
    private String mName = "MrX " + AccelerometerAnalyzer.class.getSimpleName();
    
    /**
     * A HashSet, so adding the same observer twice registers it only once.
     */
    private HashSet<AccelerometerListener> observers;
    
    /**
     * Get necessary system hardware
     * 
     * @param parent
     *            Context needed to access system hardware.
     */
    public AccelerometerAnalyzer(Context parent)
    {
        observers = new HashSet<AccelerometerListener>();
        sensorManager = (SensorManager) parent.getSystemService(Context.SENSOR_SERVICE);
        sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // With no accelerometer, sensor stays null and start() registers nothing.
        if (sensors.size() > 0)
        {
            sensor = sensors.get(0);
        }
    }
    
    public void addObserver(AccelerometerListener observer)
    {
    	observers.add(observer);
    }
    
    public void removeObserver(AccelerometerListener observer)
    {
    	observers.remove(observer);
    }
    
    /**
     * Start listening to accelerometer sensor
     */
    public void start()
    {
        if (sensor != null)
        {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }
    
    /**
     * Stop listening to accelerometer sensor
     */
    public void stop()
    {
        sensorManager.unregisterListener(this);
    }
    
	public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        
    }
    
	public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && event.values.length >= 3)
        {
            currentTime = System.currentTimeMillis();
            
            // Samples arriving within 100 ms of the last accepted one are dropped without touching
            // last_* or lastUpdate.
            if ((currentTime - lastUpdate) > 100)
            {
                long diffTime = (currentTime - lastUpdate);
                lastUpdate = currentTime;
                
                current_x = event.values[DATA_X];
                current_y = event.values[DATA_Y];
                current_z = event.values[DATA_Z];

                // Change of the axis sum per ms, scaled by 10000. For example, a sum change of 10
                // over 110 ms gives 10 / 110 * 10000 ≈ 909, which is above 850, so it counts as a
                // shake.
                currenForce = Math.abs(current_x + current_y + current_z - last_x - last_y - last_z)
                        / diffTime * 10000;
                
                if (currenForce > FORCE_THRESHOLD)
                {
                    // shaking has been detected
                	notifyOberservers();
                }
                
                // Stored even after a shake, so the next comparison starts from this sample.
                last_x = current_x;
                last_y = current_y;
                last_z = current_z;
            }
        }
    }
    
    private void notifyOberservers()
    {
    	for (AccelerometerListener o : observers)
    	{
    		o.shaken();
    	}
    }
}
