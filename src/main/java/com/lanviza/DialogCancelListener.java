package com.lanviza;

import android.content.DialogInterface;

import com.lanviza.d.Dialogs;

/** The dialog's cancel (back or outside): dismisses it. */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
   private FeedbackController a;

   DialogCancelListener(FeedbackController controller) {
      this.a = controller;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      Dialogs.dismiss(this.a.b);
      this.a.b = null;
   }
}
