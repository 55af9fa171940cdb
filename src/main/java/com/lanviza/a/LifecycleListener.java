package com.lanviza.a;

import android.app.Activity;

/**
 * What the activity lifecycle tells the session: stop, pause, an activity resumed or paused, and a named
 * checkpoint.
 */
public interface LifecycleListener {
   void onStop();

   void onPause();

   void onActivityResumed(Activity activity);

   void onActivityPaused(Activity activity);

   void onCheckpoint(String name);
}
