package com.lanviza.i;

/**
 * What a log reader tells: a(level, tag, text) for each log line; a() once, when the reader has stopped.
 */
public interface c {
   void a(String level, String tag, String text);

   void a();
}
