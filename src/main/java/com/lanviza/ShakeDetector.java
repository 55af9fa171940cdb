package com.lanviza;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The shake detector: on the accelerometer, a shake is more than SHAKE g; shakes less than GAP ns apart (by the
 * sensor's own timestamps) count once. Each shake runs the listener.
 */
final class ShakeDetector implements SensorEventListener {
   private static final double SHAKE = 2.5D;
   private static final long GAP = 1000000000L;
   private Runnable listener;
   private long last = -GAP;

   final void setListener(Runnable listener) {
      this.listener = listener;
   }

   @Override
   public final void onSensorChanged(SensorEvent event) {
      float[] values = event.values;
      double force = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2])
            / SensorManager.GRAVITY_EARTH;
      if(force > SHAKE && event.timestamp - this.last >= GAP) {
         this.last = event.timestamp;
         this.listener.run();
      }
   }

   @Override
   public final void onAccuracyChanged(Sensor sensor, int accuracy) {
   }
}
