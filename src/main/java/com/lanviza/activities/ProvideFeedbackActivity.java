package com.lanviza.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanviza.u;

/**
 * The feedback screen: shows what the session handed it.
 */
public class ProvideFeedbackActivity extends Activity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent intent = getIntent();
      TextView text = new TextView(this);
      text.setText("Feedback\nSession: " + intent.getStringExtra(u.z)
            + "\nSeconds into it: " + intent.getFloatExtra(u.x, 0F)
            + "\nToken: " + intent.getStringExtra(u.y)
            + "\nApp: " + intent.getStringExtra(u.A));
      setContentView(text);
   }
}
