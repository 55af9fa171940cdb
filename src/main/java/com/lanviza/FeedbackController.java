/*
 * Shows a feedback question when the device is shaken and, on yes, opens ProvideFeedbackActivity
 * with the session's id, elapsed seconds, token and app name. The constructor checks the manifest,
 * then wires a ShakeDetector to a ShakeRunnable that builds the dialog. The three dialog listeners
 * share the dialog field with it, dismissing and clearing it so only one question shows at a time.
 * registerShakeDetector needs shakeDetector to have been set by the constructor, which is why v
 * checks it for null first.
 */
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
   Session session;
   com.lanviza.e.Configuration config;
   /**
    * The question now showing; null when none shows, and only then will a shake build a new one.
    */
   AlertDialog dialog;
   ShakeDetector shakeDetector;
   DialogInterface.OnClickListener yesListener;
   DialogInterface.OnClickListener noListener;
   DialogInterface.OnCancelListener cancelListener;

   public FeedbackController() {
   }

   /**
    * Static copy of openFeedbackScreen() that takes the controller explicitly, so the dialog listener can call it.
    * Nothing starts when there is no current activity.
    */
   static void openFeedbackScreen(FeedbackController controller) {
      // The current activity is the weakly held, last resumed one; if it has gone, no intent can
      // be built and nothing happens.
      Activity activity = com.lanviza.j.WeakRefs.get(com.lanviza.o.CurrentActivity.get());
      if(activity != null) {
         // Seconds since the session's start time as a float, e.g. 90500 ms gives 90.5.
         float elapsed = (System.currentTimeMillis() - controller.session.getStartTime()) / 1000.0F;
         Intent intent = new Intent(activity, ProvideFeedbackActivity.class);
         intent.putExtra(FeedbackExtras.EXTRA_SESSION, controller.session.getId().getValue());
         intent.putExtra(FeedbackExtras.EXTRA_SECONDS, elapsed);
         intent.putExtra(FeedbackExtras.EXTRA_TOKEN, controller.config.getToken());
         intent.putExtra(FeedbackExtras.EXTRA_APP, controller.session.getApp().getName());
         activity.startActivity(intent);
      }

   }

   /**
    * Only when the feedback activity is in the manifest are session, config and shakeDetector set. Otherwise they
    * stay null, and the feedback and sensor methods cannot be used.
    */
   public FeedbackController(Context context, Session session, com.lanviza.e.Configuration config) {
      this.yesListener = new DialogYesListener(this);
      this.noListener = new DialogNoListener(this);
      this.cancelListener = new DialogCancelListener(this);
      boolean activityListed = false;
      Intent intent = new Intent(context, ProvideFeedbackActivity.class);
      // An empty result means the package manager finds no activity for this explicit intent, so
      // it is not declared in the manifest.
      if(context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
         activityListed = true;
      }

      if(!activityListed) {
         Log.e("TESTFAIRYSDK", "ProvideFeedbackActivity is not listed in your Manifest, Feedback will not be available. Please add <activity android:name=\"com.lanviza.activities.ProvideFeedbackActivity\"/>");
      } else {
         this.shakeDetector = new ShakeDetector();
         this.shakeDetector.setListener(new ShakeRunnable(this, session));
         this.session = session;
         this.config = config;
      }

   }

   /**
    * Same steps as the static version, on this controller's own fields; it needs session and
    * config to be set.
    */
   private void openFeedbackScreen() {
      Activity activity = com.lanviza.j.WeakRefs.get(com.lanviza.o.CurrentActivity.get());
      if(activity != null) {
         float elapsed = (System.currentTimeMillis() - this.session.getStartTime()) / 1000.0F;
         Intent intent = new Intent(activity, ProvideFeedbackActivity.class);
         intent.putExtra(FeedbackExtras.EXTRA_SESSION, this.session.getId().getValue());
         intent.putExtra(FeedbackExtras.EXTRA_SECONDS, elapsed);
         intent.putExtra(FeedbackExtras.EXTRA_TOKEN, this.config.getToken());
         intent.putExtra(FeedbackExtras.EXTRA_APP, this.session.getApp().getName());
         activity.startActivity(intent);
      }

   }

   /**
    * getDefaultSensor returns null when the device has no accelerometer; the detector is
    * registered at normal delay and must already have been set by the constructor.
    */
   public final void registerShakeDetector(SensorManager manager) {
      manager.registerListener(this.shakeDetector, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL);
   }
}
