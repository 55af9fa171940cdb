/*
 * Base fragment with shared helpers for its subclasses: a loading dialog made in onCreate, hiding
 * the soft keyboard, setting the host's action bar title, dp-to-pixel conversion, toasts, color
 * lookup, and an empty refreshFragment hook for subclasses to override.
 */
package com.vellavan.wander2.Fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.Toast;

import com.vellavan.wander2.Activity.Template;
import com.vellavan.wander2.dialog.DialogLoading;

public class Templete extends Fragment{
    Dialog dialog_loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here, so showLoading and hideLoading only work after onCreate has run.
        dialog_loading = new DialogLoading(getActivity());
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    /**
     * The cast expects the host activity to be a Template.
     */
    public void setTitle(String title) {
        if (getActivity() != null) {
            ((Template) getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Multiplies by the screen density and truncates, e.g. 3 dp at density 1.5 gives 4.5 and
     * returns 4.
     */
    public int DPIConvertPX(int dpi) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, r.getDisplayMetrics());
        return (int) px;
    }


    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int r_id) {
        Toast.makeText(getActivity(), r_id, Toast.LENGTH_SHORT).show();
    }

    public void showLoading() {
        dialog_loading.show();
    }

    public void hideLoading() {
        dialog_loading.dismiss();
    }

    /**
     * Does nothing by default; FregmentMyChannel overrides it to reload its list.
     */
    public void refreshFragment() {}

    int getColor(int r_id) {
        return ContextCompat.getColor(getContext(), r_id);
    }
}
