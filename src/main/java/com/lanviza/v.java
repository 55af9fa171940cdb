package com.lanviza;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The core. It makes the session, the feedback on shake and the event queue, and hands its parts to what calls
 * them: its lifecycle listener to the activity lifecycle, its upload listener to the upload, its log listener to
 * the log readers, its reply handler to the endpoint's reply.
 * Make it before the app's first activity starts (in Application.onCreate or an activity's onCreate).
 */
public final class v {
   /** The event endpoint, a setting: events are posted here. */
   static String endpoint = System.getProperty("lanviza.endpoint", "http://127.0.0.1:8095/events");
   /** The log file the file reader reads, a setting; when it fails or ends, the logcat reader takes over. */
   static String logFile = System.getProperty("lanviza.logfile", "/dev/log/main");
   private static final int CHUNK = 8192;

   /** Told how far an upload has gone, in percent; the session's upload listener passes 0 as the upload's id. */
   public interface UploadListener {
      void onProgress(long id, int percent);
   }

   final Queue queue = new Queue();
   /** Set by the app when it wants to follow uploads; may stay null. */
   public UploadListener uploadListener;
   /** The log reader running: the file reader, then the logcat reader. */
   volatile Thread logReader;
   /** The last state code: 1 offline, 4 stopped, 5 paused. */
   volatile int state;
   volatile String correlation;

   final com.lanviza.a.Session session;
   final FeedbackController feedback;
   final SessionLifecycleListener lifecycle = new SessionLifecycleListener(this);
   private final SessionUploadListener upload = new SessionUploadListener(this);
   private final SessionLogListener logs = new SessionLogListener(this);
   private final SessionReplyHandler reply = new SessionReplyHandler(this);

   /**
    * Starts the session for the app with this token: the lifecycle reaches the lifecycle listener, and a shake asks
    * for feedback when ProvideFeedbackActivity is in the manifest.
    */
   public v(Context context, String token) {
      this.session = new com.lanviza.a.Session(UUID.randomUUID().toString(), context.getPackageName());
      this.feedback = new FeedbackController(context, this.session, new com.lanviza.e.Configuration(token));
      ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Lifecycle());
      if(this.feedback.shakeDetector != null) {
         this.feedback.registerShakeDetector((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
      }
   }

   /** Starts the log capture: the file reader first. */
   public void start() {
      this.logReader = new com.lanviza.i.LogFileReader(this.logs, new File(logFile));
      this.logReader.start();
   }

   /** Adds a named checkpoint event. */
   public void checkpoint(String name) {
      this.lifecycle.onCheckpoint(name);
   }

   static void log(String message) {
      Log.d("lanviza", message);
   }

   /** The correlation id the app logged; it goes with the events posted. */
   void setCorrelation(String id) {
      this.correlation = id;
   }

   /** An event of this type with no data. */
   static Event emptyEvent(int type) {
      return new Event(type, new HashMap<String, Object>());
   }

   static void setState(v host, int state) {
      host.state = state;
      log("State " + state);
   }

   /** An activity resumed: it is the current one. */
   static void setCurrentActivity(v host, Activity activity) {
      com.lanviza.o.CurrentActivity.set(activity);
   }

   /** An activity paused: if it was the current one, there is none. */
   static void clearCurrentActivity(v host, Activity activity) {
      if(com.lanviza.j.WeakRefs.get(com.lanviza.o.CurrentActivity.get()) == activity) {
         com.lanviza.o.CurrentActivity.set(null);
      }
   }

   /** The endpoint took the events posted: they leave the queue. */
   static void handleReply(v host, String message) {
      log("Endpoint replied " + message);
      host.queue.removeSent();
   }

   static void logStopping(v host) {
      log("Session stopping, sending the queued events");
   }

   static void logPaused(v host) {
      log("Session paused");
   }

   static void logSent(v host) {
      log("Events sent");
   }

   static void logSending(v host) {
      log("Sending events");
   }

   /**
    * Posts body to the endpoint as JSON. The upload hears how far the body has gone out, the reply what came back:
    * a 2xx answer's body, or else the failure.
    */
   static void post(String body, com.lanviza.d.UploadProgressListener upload, com.lanviza.h.ReplyHandler reply) {
      try {
         byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
         HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/json");
         connection.setFixedLengthStreamingMode(bytes.length);
         try (OutputStream out = connection.getOutputStream()) {
            for(int sent = 0; sent < bytes.length; ) {
               int n = Math.min(CHUNK, bytes.length - sent);
               out.write(bytes, sent, n);
               sent += n;
               upload.onProgress((int) (sent * 100L / bytes.length));
            }
         }

         upload.onComplete();
         int code = connection.getResponseCode();
         InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
         String text = in == null ? "" : read(in);
         if(code / 100 == 2) {
            reply.onSuccess(text);
         } else {
            reply.onFailure(new IOException("HTTP " + code), text);
         }
      } catch (IOException error) {
         reply.onFailure(error, error.getMessage());
      }
   }

   private static String read(InputStream in) throws IOException {
      try (InputStream stream = in) {
         ByteArrayOutputStream text = new ByteArrayOutputStream();
         byte[] buffer = new byte[CHUNK];
         for(int n; (n = stream.read(buffer)) != -1; ) {
            text.write(buffer, 0, n);
         }
         return text.toString("UTF-8");
      }
   }

   /**
    * The event queue: events wait here until the endpoint has taken them. Offline, nothing is posted and the events
    * stay.
    */
   final class Queue {
      final List<Event> events = new ArrayList<Event>();
      /** How many of the events the running upload carries; 0 when none runs. */
      private int sending;
      private boolean offline;

      synchronized void add(Event event) {
         this.events.add(event);
      }

      /**
       * Flush: posts the waiting events, on a thread of its own, which it returns. Returns null, posting nothing,
       * when offline, when nothing waits, or while an upload runs.
       */
      Thread flush() {
         final String body;
         synchronized(this) {
            if(this.offline || this.sending > 0 || this.events.isEmpty()) {
               return null;
            }

            this.sending = this.events.size();
            body = body(this.events);
         }

         Thread thread = new Thread(() -> post(body, upload, reply), "EventUpload");
         thread.start();
         return thread;
      }

      /** Offline: nothing more is posted; the events stay. */
      synchronized void goOffline() {
         this.offline = true;
         this.sending = 0;
      }

      /** The endpoint took what was sent: it leaves the queue. */
      synchronized void removeSent() {
         this.events.subList(0, this.sending).clear();
         this.sending = 0;
      }

      /** {"session": id, "correlation": id (when logged), "events": [event...]} */
      private String body(List<Event> events) {
         List<JSONObject> list = new ArrayList<JSONObject>(events.size());
         for(Event event : events) {
            list.add(event.json());
         }

         Map<String, Object> body = new HashMap<String, Object>(4);
         body.put("session", session.getId().getValue());
         if(correlation != null) {
            body.put("correlation", correlation);
         }

         body.put("events", new JSONArray(list));
         return new JSONObject(body).toString();
      }
   }

   /**
    * Hands the activity lifecycle to the lifecycle listener: an activity resumed or paused; pause when no activity is
    * started; stop when an activity is destroyed (not for a configuration change) and none is started.
    */
   private final class Lifecycle implements Application.ActivityLifecycleCallbacks {
      private int started;

      @Override
      public void onActivityCreated(Activity activity, Bundle state) {
      }

      @Override
      public void onActivityStarted(Activity activity) {
         this.started++;
      }

      @Override
      public void onActivityResumed(Activity activity) {
         lifecycle.onActivityResumed(activity);
      }

      @Override
      public void onActivityPaused(Activity activity) {
         lifecycle.onActivityPaused(activity);
      }

      @Override
      public void onActivityStopped(Activity activity) {
         if(--this.started == 0) {
            lifecycle.onPause();
         }
      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle state) {
      }

      @Override
      public void onActivityDestroyed(Activity activity) {
         if(this.started == 0 && !activity.isChangingConfigurations()) {
            lifecycle.onStop();
         }
      }
   }
}
