package com.lanviza;

import android.content.DialogInterface;

import com.lanviza.d.Dialogs;

/** The dialog's no-button: dismisses it. */
final class l_2 implements DialogInterface.OnClickListener {
   private i_2 a;

   l_2(i_2 controller) {
      this.a = controller;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      Dialogs.dismiss(this.a.b);
      this.a.b = null;
   }
}
