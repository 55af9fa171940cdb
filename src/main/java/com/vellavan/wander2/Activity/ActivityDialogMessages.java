/*
 * Shows a dialog-style message screen and keeps the show-error flag in StoreData in step with it.
 * The flag is true while the activity is resumed and false once it pauses, so other code can tell
 * whether the screen is up.
 */
package com.vellavan.wander2.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.vellavan.wander2.R;
import com.vellavan.wander2.data.StoreData;

public class ActivityDialogMessages extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_messages);
    }

    public void close(View view) {
        finish();

    }

    @Override
    protected void onResume() {
        super.onResume();

        StoreData.setShowError(getApplicationContext(), true);

    }

    @Override
    protected void onPause() {
        super.onPause();

        StoreData.setShowError(getApplicationContext(), false);

    }
}
