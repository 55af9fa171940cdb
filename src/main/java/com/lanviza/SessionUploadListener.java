package com.lanviza;

final class SessionUploadListener implements com.lanviza.d.UploadProgressListener {
   private v a;

   SessionUploadListener(v host) {
      this.a = host;
   }

   @Override
   public final void onComplete() {
      v.access$7700(this.a);
   }

   @Override
   public final void onProgress(int progress) {
      // The w call is skipped when w is null; the host call below always runs.
      if(this.a.w != null) {
         this.a.w.a(0L, progress);
      }

      v.access$7900(this.a);
   }
}
