package com.lanviza;

import android.content.DialogInterface;

import com.lanviza.d.Dialogs;

/** The dialog's cancel (back or outside): dismisses it. */
final class m_2 implements DialogInterface.OnCancelListener {
   private i_2 a;

   m_2(i_2 controller) {
      this.a = controller;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      Dialogs.dismiss(this.a.b);
      this.a.b = null;
   }
}
