package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;

import com.lanviza.a.Session;

/**
 * The shake detector's listener: on a shake, asks on the current activity whether to send feedback. Nothing shows
 * when there is no current activity or the question already shows.
 */
final class ShakeRunnable implements Runnable {
   private FeedbackController a;

   // The session is not needed to ask; the controller holds it for the feedback screen.
   ShakeRunnable(FeedbackController controller, Session session) {
      this.a = controller;
   }

   @Override
   public final void run() {
      Activity activity = com.lanviza.j.WeakRefs.get(com.lanviza.o.CurrentActivity.get());
      if(activity != null && this.a.b == null) {
         this.a.b = new AlertDialog.Builder(activity)
               .setTitle("Feedback")
               .setMessage("Would you like to send feedback?")
               .setPositiveButton("Yes", this.a.e)
               .setNegativeButton("No", this.a.f)
               .setOnCancelListener(this.a.g)
               .show();
      }
   }
}
