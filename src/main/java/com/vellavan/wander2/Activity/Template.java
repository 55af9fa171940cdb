/*
 * Base activity for the app's screens. onCreate fetches the App object and builds a loading
 * dialog, so subclasses must call super.onCreate before using app, showLoading or hideLoading.
 * Resume and pause report true and false to StoreData.ActivityCount, and the rest are small UI and
 * size helpers.
 */
package com.vellavan.wander2.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.vellavan.wander2.App;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.dialog.DialogLoading;

/**
 * Base activity: the application, a loading dialog, toasts and size helpers.
 */
public class Template extends AppCompatActivity {
    public App app;
    Dialog dialog_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        dialog_loading = new DialogLoading(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the false call in onPause; the two calls must stay balanced.
        StoreData.ActivityCount(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StoreData.ActivityCount(this, false);
    }

    public void showLoading() {
        dialog_loading.show();
    }

    public void hideLoading() {
        // Dismissing only when the dialog is showing makes extra hide calls harmless.
        if (dialog_loading.isShowing()) {
            dialog_loading.dismiss();
        }
    }

    public void showToast(int r_id) {
        // The application context lets the toast outlive this activity.
        Toast.makeText(getApplicationContext(), r_id, Toast.LENGTH_SHORT).show();
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused there is no window token, so nothing is hidden.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public int DPIConvertPX(int dp) {
        // Multiplies by the screen density and truncates: at density 1.5, 10 dp gives 15 px and 11
        // dp gives 16 px, with 16.5 cut down.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public Point getDisplaySize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
