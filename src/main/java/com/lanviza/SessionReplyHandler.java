/*
 * Passes a successful reply to v.handleReply with the host. On failure, it logs the endpoint,
 * calls v.setState with state 1 and switches the host's queue offline.
 */
package com.lanviza;

import com.lanviza.h.ReplyHandler;

final class SessionReplyHandler extends ReplyHandler {
   private v host;

   SessionReplyHandler(v host) {
      this.host = host;
   }

   @Override
   public final void onSuccess(String message) {
      v.handleReply(this.host, message);
   }

   @Override
   public final void onFailure(Throwable error, String message) {
      v.log("Could not connect to server endpoint " + v.endpoint + ", setting event queue to offline mode");
      v.setState(this.host, 1);
      this.host.queue.goOffline();
   }
}
