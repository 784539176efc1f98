/*
 * Listens to the accelerometer and reports shakes to the BackgroundService. start registers the
 * listener once, at game-rate delivery. Each event compares the new acceleration vector with the
 * previous sample, and a Euclidean change above the threshold calls onShakeDetected; events are
 * then ignored for 1500 ms. stop unregisters the listener so that start can register again.
 */
package com.caltaro.fakecall.service.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.caltaro.fakecall.service.BackgroundService;

public class ShakeDetector implements SensorEventListener {

  private SensorManager sensorManager;
  private float lastX, lastY, lastZ;
  private int threshold = 9;
  /**
   * Long.MIN_VALUE means no shake has happened yet, so the cooldown check is skipped.
   */
  private long lastShakeTime = Long.MIN_VALUE;
  private BackgroundService service;

  public ShakeDetector(BackgroundService service) {
    this.service = service;
  }
  
  public boolean start() {
    try {
    	// The null check keeps repeated start calls from registering the listener twice; they
    	// still return true.
    	if (sensorManager == null) {
	      sensorManager = (SensorManager)service.getSystemService(Context.SENSOR_SERVICE);
	      sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
	                                     SensorManager.SENSOR_DELAY_GAME);
	      lastX = lastY = lastZ = 0.0f;
    	}
    } catch (Exception e) {
      // Any exception from the service lookup or the registration makes start report false.
      return false;
    }
    
    return true;
  }
  
  public void stop() {
  	if (sensorManager != null) {
	    sensorManager.unregisterListener(this);
	    sensorManager = null;
  	}
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (lastShakeTime > Long.MIN_VALUE) {
      if (System.currentTimeMillis() - lastShakeTime < 1500)
        return;
    }
    
    float x = event.values[0];
    float y = event.values[1];
    float z = event.values[2];
    
    // All-zero last values mean no baseline yet (fresh start or just after a shake), so this event
    // only stores one.
    if (lastX != 0.0f || lastY != 0.0f || lastZ != 0.0f) {
      // Example: previous (0, 9.8, 0) and current (6, 9.8, 8) give sqrt(36 + 0 + 64) = 10, which
      // is above 9, so it counts as a shake.
      double dist = Math.sqrt(Math.pow(x - lastX , 2D) + Math.pow(y - lastY, 2D) + Math.pow(z - lastZ, 2D));
      if (dist > threshold) {
        service.onShakeDetected();
        // Clearing the baseline makes the first event after the cooldown start a fresh comparison.
        lastX = lastY = lastZ = 0.0f;
        lastShakeTime = System.currentTimeMillis();
        return;
      }
    }
    
    lastX = x;
    lastY = y;
    lastZ = z;    
  }
}
