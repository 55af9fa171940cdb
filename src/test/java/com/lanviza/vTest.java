/*
 * Robolectric tests that run v in a plain Application against a local Backend started for each
 * test, with v.endpoint pointed at it. Posted batches are checked by polling the backend through
 * nextPost. The tests cover the shake dialog and the feedback screen it opens, log-file reading,
 * queue flushing on success and on failure, the activity lifecycle, and upload progress.
 */
package com.lanviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.Backend;
import com.lanviza.activities.ProvideFeedbackActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The com.lanviza SDK's features, each through the parts as v joins them, against the backend stand-in's events
 * endpoint.
 * The SDK is a library nothing in the app calls, so it runs in a plain Application, not the app's own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class vTest {
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();
   private Backend backend;
   /**
    * Index of the next batch nextPost returns. JUnit makes a new instance for each test, so it
    * starts at 0 every time.
    */
   private int seen;
   private Application app;

   @Before
   public void setUp() {
      app = RuntimeEnvironment.getApplication();
      backend = Backend.start(0);
      // The endpoint is built from backend.port(), so v posts to this test's backend and nextPost
      // reads from the same URL.
      v.endpoint = "http://127.0.0.1:" + backend.port() + "/events";
   }

   @After
   public void tearDown() {
      backend.stop();
   }

   /** The next event batch the backend stand-in took. */
   private JSONObject nextPost() throws Exception {
      // Polls for up to 10 seconds, every 50 ms; each GET returns the JSON array of all batches
      // taken so far. With seen at 1 and three batches stored, batch 1 is returned and seen
      // becomes 2; with fewer than two batches it tries again.
      long end = System.currentTimeMillis() + 10000;
      while (System.currentTimeMillis() < end) {
         URLConnection get = new URL(v.endpoint).openConnection();
         JSONArray all = new JSONArray(new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
         if (all.length() > seen) {
            return all.getJSONObject(seen++);
         }
         Thread.sleep(50);
      }
      throw new AssertionError("nothing was posted to the events endpoint");
   }

   private AlertDialog shake(ShadowSensorManager sensors, Sensor accelerometer, long seconds) {
      // Sends an accelerometer reading of 30 on the x axis; the timestamp is in nanoseconds, so
      // the calls with 1, 3 and 5 seconds are two seconds apart in sensor time.
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30F, 0F, 0F})
            .setTimestamp(seconds * 1000000000L).build());
      return ShadowAlertDialog.getLatestAlertDialog();
   }

   @Test
   public void shakeAsksAndYesOpensTheFeedbackScreen() {
      ComponentName screen = new ComponentName(app, ProvideFeedbackActivity.class);
      SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
      ShadowSensorManager sensors = shadowOf(sensorManager);
      Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
      sensors.addSensor(accelerometer);

      // With the feedback screen removed from the package manager, v is expected to register no
      // sensor listener.
      shadowOf(app.getPackageManager()).removeActivity(screen);
      new v(app, "token-1");
      assertTrue("without the screen in the manifest, feedback stays off", sensors.getListeners().isEmpty());

      shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
      v core = new v(app, "token-1");
      // The test looks for the feedback screen's start through getNextStartedActivity on this
      // activity's shadow.
      Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

      AlertDialog asked = shake(sensors, accelerometer, 1);
      asked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      // Idling the main looper lets the dismissal run before isShowing is checked.
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(asked.isShowing());
      AlertDialog askedAgain = shake(sensors, accelerometer, 3);
      // A shake after a declined dialog is expected to raise a new dialog rather than reuse the
      // old one.
      assertNotSame(asked, askedAgain);
      askedAgain.cancel();
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(askedAgain.isShowing());
      // Neither the negative button nor cancelling is expected to start an activity.
      assertNull(shadowOf(activity).getNextStartedActivity());

      AlertDialog yes = shake(sensors, accelerometer, 5);
      assertTrue(yes.isShowing());
      yes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertFalse(yes.isShowing());
      Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(screen, started.getComponent());
      // The intent is expected to carry the session id, the token, the package name and a seconds
      // value of at least 0.
      assertEquals(core.session.getId().getValue(), started.getStringExtra(FeedbackExtras.EXTRA_SESSION));
      assertEquals("token-1", started.getStringExtra(FeedbackExtras.EXTRA_TOKEN));
      assertEquals(app.getPackageName(), started.getStringExtra(FeedbackExtras.EXTRA_APP));
      assertTrue(started.getFloatExtra(FeedbackExtras.EXTRA_SECONDS, -1F) >= 0F);

      // Opening the screen with that intent checks that it shows the token it was given.
      Activity feedback = Robolectric.buildActivity(ProvideFeedbackActivity.class, started).setup().get();
      ViewGroup content = feedback.findViewById(android.R.id.content);
      assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("Token: token-1"));
   }

   @Test
   public void logLinesReachTheEndpointAndTheFileReaderFallsBackToLogcat() throws Exception {
      File log = folder.newFile("main.log");
      // The batch is expected to hold two events, so only the App line becomes a log event; the
      // dalvikvm, correlation and view-id lines add none.
      Files.write(log.toPath(), Arrays.asList(
            "D/App     ( 1234): hello",
            "I/dalvikvm( 1234): noise",
            "I/lanviza-correlation-id( 1234): corr-7",
            "I/lanviza-secure-viewid( 1234): 42",
            "I/lanviza-secure-viewid( 1234): not a number"));
      v.logFile = log.getPath();
      v core = new v(app, "t");
      core.start();

      // The file ends, logcat cannot run here, so the log listener adds a type 3 event and flushes.
      JSONObject body = nextPost();
      // The correlation id from the correlation line is expected on the batch, next to the session
      // id.
      assertEquals("corr-7", body.getString("correlation"));
      assertEquals(core.session.getId().getValue(), body.getString("session"));
      JSONArray events = body.getJSONArray("events");
      assertEquals(2, events.length());
      JSONObject line = events.getJSONObject(0);
      assertEquals(1, line.getInt("type"));
      assertEquals("D", line.getJSONObject("data").getString("level"));
      assertEquals("App", line.getJSONObject("data").getString("tag"));
      assertEquals("hello", line.getJSONObject("data").getString("text"));
      assertEquals(3, events.getJSONObject(1).getInt("type"));
      // Once the file has been read to its end, the reader is expected to be a LogcatReader.
      assertTrue(core.logReader instanceof com.lanviza.i.LogcatReader);
   }

   @Test
   public void successEmptiesTheQueueAndFailurePutsItOffline() throws Exception {
      v core = new v(app, "t");
      core.checkpoint("one");
      // The flush is joined so the post has finished before the queue is checked.
      core.queue.flush().join();
      assertEquals("one", nextPost().getJSONArray("events").getJSONObject(0).getJSONObject("data").getString("name"));
      assertTrue(core.queue.events.isEmpty());

      // From here on the endpoint is port 1 on the local host, where the test expects the post to
      // fail.
      v.endpoint = "http://127.0.0.1:1/lanviza/events";
      core.checkpoint("two");
      core.queue.flush().join();
      // After the failed flush the test expects state 1, the event still queued, and a further
      // flush() returning null.
      assertEquals(1, core.state);
      assertEquals(1, core.queue.events.size());
      assertNull("offline, nothing is posted", core.queue.flush());
   }

   @Test
   public void lifecycleFollowsTheActivityAndStopSendsTheQueue() throws Exception {
      v core = new v(app, "t");
      ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
      // WeakRefs.get(CurrentActivity.get()) is expected to give the activity just set up, and null
      // once it is paused.
      assertSame(screen.get(), com.lanviza.j.WeakRefs.get(com.lanviza.o.CurrentActivity.get()));
      core.checkpoint("level-2");
      screen.pause();
      assertNull(com.lanviza.j.WeakRefs.get(com.lanviza.o.CurrentActivity.get()));
      // Stopping and then destroying the activity are expected to move state to 5 and then to 4,
      // and the checkpoint queued earlier is expected to be posted.
      screen.stop();
      assertEquals(5, core.state);
      screen.destroy();
      assertEquals(4, core.state);
      JSONObject event = nextPost().getJSONArray("events").getJSONObject(0);
      assertEquals(18, event.getInt("type"));
      assertEquals("level-2", event.getJSONObject("data").getString("name"));
   }

   @Test
   public void uploadTellsItsProgress() throws Exception {
      v core = new v(app, "t");
      // A copy-on-write list, since the listener may be called from a thread other than the
      // test's.
      List<Integer> progress = new CopyOnWriteArrayList<>();
      core.uploadListener = (id, percent) -> progress.add(percent);
      // The 500 checkpoints are expected to go out in a single batch of 500 events, with more than
      // one progress report and a last report of 100.
      for (int i = 0; i < 500; i++) {
         core.checkpoint("checkpoint " + i);
      }
      core.queue.flush().join();
      assertTrue(progress.size() > 1);
      assertEquals(100, (int) progress.get(progress.size() - 1));
      assertEquals(500, nextPost().getJSONArray("events").length());
   }
}
