package com.lanviza.j;

import android.app.Activity;

import java.lang.ref.WeakReference;

public final class WeakRefs {

   /**
    * The activity the reference holds; null when there is no reference or the activity has gone.
    */
   public static Activity get(WeakReference<Activity> activity) {
      return activity == null ? null : activity.get();
   }
}
