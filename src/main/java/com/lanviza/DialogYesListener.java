package com.lanviza;

import android.content.DialogInterface;

import com.lanviza.d.Dialogs;

final class DialogYesListener implements DialogInterface.OnClickListener {
   private FeedbackController a;

   DialogYesListener(FeedbackController controller) {
      this.a = controller;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The dialog field is cleared after Dialogs.dismiss and before the feedback screen opens.
      Dialogs.dismiss(this.a.b);
      this.a.b = null;
      FeedbackController.access$6400(this.a);
   }
}
