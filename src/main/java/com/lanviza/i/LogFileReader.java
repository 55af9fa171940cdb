package com.lanviza.i;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The log file reader: reads the log from a file, in logcat's brief form ("D/tag( 123): text"). When the file fails
 * or ends, the listener hears onStopped().
 */
public final class LogFileReader extends Thread {
   private static final Pattern LINE = Pattern.compile("([VDIWEFA])/(.*?)\\s*\\(\\s*\\d+\\): ?(.*)");
   private final LogListener listener;
   private final File file;

   public LogFileReader(LogListener listener, File file) {
      super("LogFileReader");
      this.listener = listener;
      this.file = file;
   }

   @Override
   public void run() {
      try (BufferedReader in = new BufferedReader(new FileReader(this.file))) {
         read(in, this.listener);
      } catch (IOException ignored) {
         ;
      }

      this.listener.onStopped();
   }

   /**
    * Hands each line of in that is in brief form to the listener, until in ends. Other lines are skipped.
    */
   static void read(BufferedReader in, LogListener listener) throws IOException {
      String line;
      while((line = in.readLine()) != null) {
         Matcher match = LINE.matcher(line);
         if(match.matches()) {
            listener.onLine(match.group(1), match.group(2), match.group(3));
         }
      }
   }
}
