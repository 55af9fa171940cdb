package com.lanviza;

import android.app.Activity;
import android.app.AlertDialog;

import com.lanviza.a.Session;

/**
 * The shake detector's listener: on a shake, asks on the current activity whether to send feedback. Nothing shows
 * when there is no current activity or the question already shows.
 */
final class ShakeRunnable implements Runnable {
   private FeedbackController controller;

   // The session is not needed to ask; the controller holds it for the feedback screen.
   ShakeRunnable(FeedbackController controller, Session session) {
      this.controller = controller;
   }

   @Override
   public final void run() {
      Activity activity = com.lanviza.j.WeakRefs.get(com.lanviza.o.CurrentActivity.get());
      if(activity != null && this.controller.dialog == null) {
         this.controller.dialog = new AlertDialog.Builder(activity)
               .setTitle("Feedback")
               .setMessage("Would you like to send feedback?")
               .setPositiveButton("Yes", this.controller.yesListener)
               .setNegativeButton("No", this.controller.noListener)
               .setOnCancelListener(this.controller.cancelListener)
               .show();
      }
   }
}
