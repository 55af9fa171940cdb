package com.lanviza.d;

import android.app.AlertDialog;

public final class Dialogs {

   /**
    * Dismisses the dialog if it shows. A dialog whose window has already gone is left as it is.
    */
   public static void dismiss(AlertDialog dialog) {
      if(dialog != null && dialog.isShowing()) {
         try {
            dialog.dismiss();
         } catch (IllegalArgumentException ignored) {
            ;
         }
      }
   }
}
