/*
 * Watches the accelerometer and calls the listener once per shake. A shake is any axis whose
 * absolute value is above 17, and readings within 1000 ms of the last reported shake are dropped.
 * registerListener stores the listener and subscribes at the normal sensor rate.
 * unregisterListener unsubscribes and clears the listener, so a late event reaches no one.
 */
package com.ixderex.aliad;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake of the phone, seen from the accelerometer: an axis beyond SHAKE_THRESHOLD
 * (gravity alone is about 9.8). Shakes within SHAKE_INTERVAL of the last reported one are
 * ignored, so one shake is reported once.
 */
public class AdSensor implements SensorEventListener {

    /**
     * Compared with the absolute value of each axis, so a jolt in either direction counts.
     */
    private static final float SHAKE_THRESHOLD = 17;
    /**
     * Milliseconds, compared with differences of System.currentTimeMillis.
     */
    private static final long SHAKE_INTERVAL = 1000;

    private OnSensorEventListener mListener;
    /**
     * 0 means no shake yet, so the first shake always passes the interval check.
     */
    private long mLastShakeTime = 0;

    public void registerListener(Context context, OnSensorEventListener listener) {
        mListener = listener;
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unregisterListener(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        manager.unregisterListener(this);
        mListener = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        float[] values = event.values;
        if (Math.abs(values[0]) > SHAKE_THRESHOLD || Math.abs(values[1]) > SHAKE_THRESHOLD
                || Math.abs(values[2]) > SHAKE_THRESHOLD) {
            long now = System.currentTimeMillis();
            // Example: a shake is reported at 5000 ms. Readings at 5400 and 5900 are ignored; one
            // at 6000 gives 1000, which is not below the interval, so it is reported. The time
            // moves only when a shake is reported, so a long shake is reported about once a
            // second.
            if (now - mLastShakeTime < SHAKE_INTERVAL) {
                return;
            }
            mLastShakeTime = now;
            if (null != mListener) {
                mListener.onSensorChanged();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnSensorEventListener {
        void onSensorChanged();
    }
}
