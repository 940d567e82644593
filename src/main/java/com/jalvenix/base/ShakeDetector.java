/*
 * Watches accelerometer events and calls the listener once it sees enough strong movements in a
 * short time. Each event goes through a low-pass filter that tracks gravity, and the largest
 * remaining component is tested against a threshold. Strong samples are counted from the time of
 * the first one, and the count starts over when the window runs out or after a shake fires.
 */
package com.jalvenix.base;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener {
	
	
	private static final int SHAKE_THRESHOLD = 6;
	private static final int MAX_SHAKES = 4;
	private static final int SHAKE_WINDOW_MS = 700;
	private static final int MODE_NONE = 0;
	private static final int MODE_FIRST = 1;
	private static final int MODE_SECOND = 2;
	private float[] gravity = new float[3];
	private float[] linearAcceleration = new float[3];
	private OnShakeListener listener;
	
	public ShakeDetector(OnShakeListener listener) {
		this.listener = listener;
	}
	
	public interface OnShakeListener {
		public void onShake();
	}
	
	private float maxLinearAcceleration() {
		float max = linearAcceleration[0];
		if(linearAcceleration[1] > max) {
			max = linearAcceleration[1];
		}
		if(linearAcceleration[2] > max) {
			max = linearAcceleration[2];
		}
		return max;
	}
	
	long lastShakeTime = 0;
	int shakeCount = 0;
	private void resetShake(){
		lastShakeTime = 0;
		shakeCount = 0;
	}
	
	private void lowPassFilter(SensorEvent event) {
		final float alpha = 0.8f;

		// With alpha 0.8, gravity moves a fifth of the way toward each new reading. Starting from
		// zero, a reading of 9.8 gives gravity 1.96 and a remainder of 7.84.
		gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
		gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
		gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

		linearAcceleration[0] = event.values[0] - gravity[0];
		linearAcceleration[1] = event.values[1] - gravity[1];
		linearAcceleration[2] = event.values[2] - gravity[2];
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		lowPassFilter(event);
		// The test uses the largest signed component, so it compares raw values rather than
		// magnitudes.
		if (maxLinearAcceleration() > SHAKE_THRESHOLD) {
			
			long nowtime = System.currentTimeMillis();
			// The window is measured from the first strong sample, because lastShakeTime is not
			// updated again until a reset.
			if(lastShakeTime==0) {
				lastShakeTime = nowtime;
			}

			// A strong sample past the window resets the count and is not counted itself.
			if( (nowtime - lastShakeTime )> SHAKE_WINDOW_MS) {  // 摇动应在700ms内完成
				resetShake();
			} else {
				shakeCount++;
				// The fifth strong sample inside the window fires the shake. For example, strong
				// samples at 0, 100, 200, 300 and 400 ms call onShake at 400 ms.
				if(shakeCount>MAX_SHAKES) {
					listener.onShake();
					resetShake();
				}
				
			}

		}
		
	}

	
}
