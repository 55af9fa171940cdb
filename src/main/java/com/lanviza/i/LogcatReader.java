package com.lanviza.i;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The logcat reader: reads the log from "logcat -v brief". When logcat cannot run or ends, the listener hears
 * onStopped().
 */
public final class LogcatReader extends Thread {
   private final LogListener listener;

   public LogcatReader(LogListener listener) {
      super("LogcatReader");
      this.listener = listener;
   }

   @Override
   public void run() {
      Process logcat = null;
      try {
         logcat = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "brief"});
         LogFileReader.read(new BufferedReader(new InputStreamReader(logcat.getInputStream())), this.listener);
      } catch (IOException ignored) {
         ;
      } finally {
         if(logcat != null) {
            logcat.destroy();
         }
      }

      this.listener.onStopped();
   }
}
