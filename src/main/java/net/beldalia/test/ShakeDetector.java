/*
 * Turns each accelerometer reading into a magnitude in g, compares it with shakeForce, then
 * filters by time so that one burst gives one callback. mShakeTimestamp and mShakeCount carry over
 * between calls. Nothing is reported until setOnShakeListener has been given a listener.
 */
package net.beldalia.test;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and reports shakes. A reading counts as a shake when its
 * acceleration, in g, is above the shake force. Readings within SHAKE_SLOP_TIME_MS of the last
 * shake belong to that shake, and the count starts again after SHAKE_COUNT_RESET_TIME_MS without
 * one.
 */
public class ShakeDetector implements SensorEventListener {

	private static final int SHAKE_SLOP_TIME_MS = 500;
	private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

	private float shakeForce = 2.0F;
	private OnShakeListener mListener;
	private long mShakeTimestamp;
	private int mShakeCount = 0;

	public interface OnShakeListener {
		void onShake(int count);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mListener = listener;
	}

	public void setShakeForce(float force) {
		shakeForce = force;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mListener == null) {
			return;
		}
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		// A device at rest reads about 1 g, and a reading of (2.5 g, 0, 0) gives 2.5. The test is
		// strict, so a reading of exactly shakeForce is ignored.
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		if (gForce <= shakeForce) {
			return;
		}
		// event.timestamp is in nanoseconds.
		long now = event.timestamp / 1000000;
		if (mShakeCount > 0 && now - mShakeTimestamp < SHAKE_SLOP_TIME_MS) {
			return;
		}
		// mShakeTimestamp starts at 0. With readings at 2000, 2600 and 7000 ms the counts are 1, 2
		// and then 1 again, because 7000 − 2600 is more than 3000.
		if (now - mShakeTimestamp > SHAKE_COUNT_RESET_TIME_MS) {
			mShakeCount = 0;
		}
		mShakeTimestamp = now;
		mShakeCount++;
		mListener.onShake(mShakeCount);
	}
}
