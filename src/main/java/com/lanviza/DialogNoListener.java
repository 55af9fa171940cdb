package com.lanviza;

import android.content.DialogInterface;

import com.lanviza.d.Dialogs;

/** The dialog's no-button: dismisses it. */
final class DialogNoListener implements DialogInterface.OnClickListener {
   private FeedbackController a;

   DialogNoListener(FeedbackController controller) {
      this.a = controller;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      Dialogs.dismiss(this.a.b);
      this.a.b = null;
   }
}
