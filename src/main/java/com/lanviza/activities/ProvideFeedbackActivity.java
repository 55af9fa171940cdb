/*
 * Shows the extras handed over by FeedbackController as plain text in a single TextView.
 */
package com.lanviza.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanviza.FeedbackExtras;

/**
 * The feedback screen: shows what the session handed it.
 */
public class ProvideFeedbackActivity extends Activity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent intent = getIntent();
      TextView text = new TextView(this);
      // Missing string extras print as null and a missing seconds extra as 0.0, since
      // getFloatExtra falls back to the given default.
      text.setText("Feedback\nSession: " + intent.getStringExtra(FeedbackExtras.EXTRA_SESSION)
            + "\nSeconds into it: " + intent.getFloatExtra(FeedbackExtras.EXTRA_SECONDS, 0F)
            + "\nToken: " + intent.getStringExtra(FeedbackExtras.EXTRA_TOKEN)
            + "\nApp: " + intent.getStringExtra(FeedbackExtras.EXTRA_APP));
      setContentView(text);
   }
}
