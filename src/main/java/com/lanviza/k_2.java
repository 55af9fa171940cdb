package com.lanviza;

import android.content.DialogInterface;

import com.lanviza.d.Dialogs;

final class k_2 implements DialogInterface.OnClickListener {
   private i_2 a;

   k_2(i_2 controller) {
      this.a = controller;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The dialog field is cleared after Dialogs.dismiss and before the feedback screen opens.
      Dialogs.dismiss(this.a.b);
      this.a.b = null;
      i_2.access$6400(this.a);
   }
}
