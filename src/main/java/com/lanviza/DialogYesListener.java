package com.lanviza;

import android.content.DialogInterface;

import com.lanviza.d.Dialogs;

final class DialogYesListener implements DialogInterface.OnClickListener {
   private FeedbackController controller;

   DialogYesListener(FeedbackController controller) {
      this.controller = controller;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The dialog field is cleared after Dialogs.dismiss and before the feedback screen opens.
      Dialogs.dismiss(this.controller.dialog);
      this.controller.dialog = null;
      FeedbackController.openFeedbackScreen(this.controller);
   }
}
