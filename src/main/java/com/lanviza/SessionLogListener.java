/*
 * Sorts each log line from the host's readers by tag: secure view ids go to SecureViews,
 * correlation ids to the host, and other lines, except from a few system tags, become type 1
 * events. When the file reader stops it falls back to a logcat reader with this same listener;
 * when that stops too, it queues a type 3 event and flushes.
 */
package com.lanviza;

import com.lanviza.i.LogFileReader;
import com.lanviza.i.LogListener;
import com.lanviza.i.LogcatReader;

import java.util.HashMap;
import java.util.Map;

final class SessionLogListener implements LogListener {
   private v host;

   SessionLogListener(v host) {
      this.host = host;
   }

   @Override
   public final void onLine(String level, String tag, String text) {
      try {
         if("lanviza-secure-viewid".equals(tag)) {
            // Non-numeric text makes Integer.valueOf throw; the catch below drops that line.
            com.lanviza.d.SecureViews.add(Integer.valueOf(text));
         } else if("lanviza-correlation-id".equals(tag) || "lanviza-correlation".equals(tag)) {
            this.host.setCorrelation(text);
         } else if(!tag.equals("dalvikvm") && !tag.equals("libc") && !tag.equals("memmalloc") && !tag.equals("NativeCrypto")) {
            Map entry = new HashMap(4);
            entry.put("level", level);
            entry.put("tag", tag);
            entry.put("text", text);
            this.host.queue.add(new Event(1, entry));
         }
      } catch (Exception ignored) {
         // Any exception or out-of-memory error drops just this line, so the reader keeps going.
         ;
      } catch (OutOfMemoryError ignored) {
         ;
      }

   }

   @Override
   public final void onStopped() {
      if(this.host.logReader instanceof LogFileReader) {
         v.log("LogFileReader fail, start LogcatReader");
         this.host.logReader = new LogcatReader(this);
         this.host.logReader.start();
      } else {
         this.host.queue.add(v.emptyEvent(3));
         this.host.queue.flush();
      }
   }
}
