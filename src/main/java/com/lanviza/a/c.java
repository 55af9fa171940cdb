package com.lanviza.a;

import android.app.Activity;

/**
 * What the activity lifecycle tells the session: a() stop, b() pause, a(Activity) resumed, b(Activity) paused,
 * a(String) a named checkpoint.
 */
public interface c {
   void a();

   void b();

   void a(Activity activity);

   void b(Activity activity);

   void a(String name);
}
