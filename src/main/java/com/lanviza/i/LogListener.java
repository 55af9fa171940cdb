package com.lanviza.i;

/**
 * What a log reader tells: onLine(level, tag, text) for each log line; onStopped() once, when the reader has
 * stopped.
 */
public interface LogListener {
   void onLine(String level, String tag, String text);

   void onStopped();
}
