package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Log;

import com.lanviza.a.Session;
import com.lanviza.activities.ProvideFeedbackActivity;

public class FeedbackController {
   Session d;
   com.lanviza.e.Configuration c;
   AlertDialog b;
   ShakeDetector a_3;
   DialogInterface.OnClickListener e;
   DialogInterface.OnClickListener f;
   DialogInterface.OnCancelListener g;

   public FeedbackController() {
   }

   /**
    * Static copy of a() that takes the controller explicitly, so the dialog listener can call it.
    * Nothing starts when there is no current activity.
    */
   static void access$6400(FeedbackController controller) {
      Activity activity = com.lanviza.j.WeakRefs.get(com.lanviza.o.CurrentActivity.get());
      if(activity != null) {
         // Seconds since d.getStartTime() as a float, e.g. 90500 ms gives 90.5.
         float elapsed = (System.currentTimeMillis() - controller.d.getStartTime()) / 1000.0F;
         Intent intent = new Intent(activity, ProvideFeedbackActivity.class);
         intent.putExtra(FeedbackExtras.z, controller.d.getId().getValue());
         intent.putExtra(FeedbackExtras.x, elapsed);
         intent.putExtra(FeedbackExtras.y, controller.c.getToken());
         intent.putExtra(FeedbackExtras.A, controller.d.getApp().getName());
         activity.startActivity(intent);
      }

   }

   /**
    * Only when the feedback activity is in the manifest are d, c and a_3 set. Otherwise they stay
    * null, and the feedback and sensor methods cannot be used.
    */
   public FeedbackController(Context context, Session session, com.lanviza.e.Configuration config) {
      this.e = new DialogYesListener(this);
      this.f = new DialogNoListener(this);
      this.g = new DialogCancelListener(this);
      boolean activityListed = false;
      Intent intent = new Intent(context, ProvideFeedbackActivity.class);
      if(context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
         activityListed = true;
      }

      if(!activityListed) {
         Log.e("TESTFAIRYSDK", "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
      } else {
         this.a_3 = new ShakeDetector();
         this.a_3.a(new ShakeRunnable(this, session));
         this.d = session;
         this.c = config;
      }

   }

   private void a() {
      Activity activity = com.lanviza.j.WeakRefs.get(com.lanviza.o.CurrentActivity.get());
      if(activity != null) {
         float elapsed = (System.currentTimeMillis() - this.d.getStartTime()) / 1000.0F;
         Intent intent = new Intent(activity, ProvideFeedbackActivity.class);
         intent.putExtra(FeedbackExtras.z, this.d.getId().getValue());
         intent.putExtra(FeedbackExtras.x, elapsed);
         intent.putExtra(FeedbackExtras.y, this.c.getToken());
         intent.putExtra(FeedbackExtras.A, this.d.getApp().getName());
         activity.startActivity(intent);
      }

   }

   public final void a(SensorManager manager) {
      manager.registerListener(this.a_3, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
   }
}
