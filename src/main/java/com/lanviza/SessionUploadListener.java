package com.lanviza;

final class SessionUploadListener implements com.lanviza.d.UploadProgressListener {
   private v host;

   SessionUploadListener(v host) {
      this.host = host;
   }

   @Override
   public final void onComplete() {
      v.logSent(this.host);
   }

   @Override
   public final void onProgress(int progress) {
      // The upload listener call is skipped when it is null; the host call below always runs.
      if(this.host.uploadListener != null) {
         this.host.uploadListener.onProgress(0L, progress);
      }

      v.logSending(this.host);
   }
}
