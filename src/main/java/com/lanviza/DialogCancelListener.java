/*
 * Dismisses the controller's feedback question when it is cancelled.
 */
package com.lanviza;

import android.content.DialogInterface;

import com.lanviza.d.Dialogs;

/** The dialog's cancel (back or outside): dismisses it. */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
   private FeedbackController controller;

   DialogCancelListener(FeedbackController controller) {
      this.controller = controller;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      Dialogs.dismiss(this.controller.dialog);
      // ShakeRunnable only asks while this is null, so clearing it lets the next shake ask again.
      this.controller.dialog = null;
   }
}
