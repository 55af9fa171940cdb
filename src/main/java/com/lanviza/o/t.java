package com.lanviza.o;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The current activity: the one last resumed, held weakly. Null when none is.
 */
public final class t {
   private static WeakReference<Activity> current;

   public static WeakReference<Activity> a() {
      return current;
   }

   public static void a(Activity activity) {
      current = activity == null ? null : new WeakReference<Activity>(activity);
   }
}
