/*
 * Dismisses the controller's feedback question when its negative button is pressed, without
 * opening the feedback screen.
 */
package com.lanviza;

import android.content.DialogInterface;

import com.lanviza.d.Dialogs;

/** The dialog's no-button: dismisses it. */
final class DialogNoListener implements DialogInterface.OnClickListener {
   private FeedbackController controller;

   DialogNoListener(FeedbackController controller) {
      this.controller = controller;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      Dialogs.dismiss(this.controller.dialog);
      // Cleared so a later shake can ask again.
      this.controller.dialog = null;
   }
}
