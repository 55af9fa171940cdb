package com.lanviza.d;

/**
 * What an upload tells: onProgress(int) how far it has gone, in percent; onComplete() that all of it went out.
 */
public interface UploadProgressListener {
   void onComplete();

   void onProgress(int progress);
}
