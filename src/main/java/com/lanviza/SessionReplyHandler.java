package com.lanviza;

import com.lanviza.h.ReplyHandler;

final class SessionReplyHandler extends ReplyHandler {
   private v a;

   SessionReplyHandler(v host) {
      this.a = host;
   }

   @Override
   public final void onSuccess(String message) {
      v.access$6600(this.a, message);
   }

   /**
    * On any connection failure the queue goes offline; error and message are not used.
    */
   @Override
   public final void onFailure(Throwable error, String message) {
      v.g("Could not connect to server endpoint " + v.a + ", setting event queue to offline mode");
      v.access$6400(this.a, 1);
      this.a.x.c();
   }
}
