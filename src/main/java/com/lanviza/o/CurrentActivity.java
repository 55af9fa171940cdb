package com.lanviza.o;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The current activity: the one last resumed, held weakly. Null when none is.
 */
public final class CurrentActivity {
   private static WeakReference<Activity> current;

   public static WeakReference<Activity> get() {
      return current;
   }

   public static void set(Activity activity) {
      current = activity == null ? null : new WeakReference<Activity>(activity);
   }
}
