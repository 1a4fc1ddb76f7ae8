/*
 * Singleton around the device orientation sensor. getValue registers the listener on demand and
 * returns DEFAULT_VALUE until the first event arrives, then returns the last reading. Every
 * getValue call replaces a five-minute Timer that holds a TimerCallbackTask built on this object.
 * onValueChanged and stop unregister the listener and clear the reading, so the next getValue
 * starts over from DEFAULT_VALUE.
 */
package de.talnolor.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import de.talnolor.android.app.BaseMapActivity;
import de.talnolor.j2me.TimerCallbackTask;
import de.talnolor.j2me.ValueListener;

import java.util.Timer;

public class OrientationSensor implements SensorEventListener, ValueListener
{
    /**
     * The value returned while no reading is available; it is public, static and not final.
     */
    public static float DEFAULT_VALUE = 1000;

    private static OrientationSensor instance = null;

    private SensorManager sensorManager;
    private Sensor s;

    private float lastval;
    private boolean current;

    private Timer timeout;

    private OrientationSensor()
    {
        sensorManager = null;
        s = null;
        lastval = -1;
        current = false;
        timeout = null;

        // Requires BaseMapActivity.activity to be set before the first getInstance call.
        sensorManager = (SensorManager) BaseMapActivity.activity.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null)
        {
            // Without the service or a sensor, s stays null and getValue returns DEFAULT_VALUE on
            // every call.
            s = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        }
    }

    public static OrientationSensor getInstance()
    {
        if (instance == null)
        {
            instance = new OrientationSensor();
        }
        
        return instance;
    }

    public float getValue()
    {
        if (timeout != null)
        {
            timeout.cancel();
        }
        
        TimerCallbackTask task = new TimerCallbackTask(this);
        timeout = new Timer();
        // 5 * 60 * 1000 = 300000 ms; each call cancels the previous timer first, so only the
        // latest one can fire.
        timeout.schedule(task, 5 * 60 * 1000);

        float returnval;
        if (!current)
        {
            if (s != null)
            {
                sensorManager.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL);
            }
            returnval = DEFAULT_VALUE;
        }
        else
        {
            returnval = lastval;
        }
        return returnval;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    public void onSensorChanged(SensorEvent event)
    {
        current = true;
        // For TYPE_ORIENTATION, values[0] is the azimuth in degrees.
        lastval = event.values[0];
    }

    public void onValueChanged(int val)
    {
        stop();
    }

    public void stop()
    {
        if (timeout != null)
        {
            timeout.cancel();
        }
        
        timeout = null;
        // Clearing current makes the next getValue re-register the listener and return the default
        // until a new event arrives.
        current = false;
        
        if (s != null)
        {
            sensorManager.unregisterListener(this);
        }
    }
}
