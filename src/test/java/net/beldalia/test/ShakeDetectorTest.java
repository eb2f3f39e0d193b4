/*
 * Calls ShakeDetector directly, with no sensor manager involved, and records every count it
 * reports.
 */
package net.beldalia.test;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The rules that decide when a shake replays a sound: the force, one shake per burst, the count's restart. */
@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

	private final List<Integer> counts = new ArrayList<>();
	private final ShakeDetector detector = new ShakeDetector();
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	private void reading(float g, long millis) {
		// The force is put on the y axis; only the magnitude matters, not the direction.
		detector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 0, g * SensorManager.GRAVITY_EARTH, 0 })
				.setTimestamp(millis * 1000000).build());
	}

	@Test
	public void countsShakesAboveTheForceOnceABurstAndRestartsAfterAPause() {
		detector.setShakeForce(2.0F);
		detector.setOnShakeListener(counts::add);
		// 1.9 g is below the force, and 2.1 g at 2000 ms counts 1. The reading at 2200 ms falls
		// inside the 500 ms window, and 2600 ms counts 2. At 7000 ms, 4400 ms after the last
		// shake, the count restarts at 1.
		reading(1.9f, 1000);
		reading(2.1f, 2000);
		reading(2.5f, 2200);
		reading(2.5f, 2600);
		reading(2.5f, 7000);
		assertEquals(Arrays.asList(1, 2, 1), counts);
	}
}
