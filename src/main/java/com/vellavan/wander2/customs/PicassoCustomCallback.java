/*
 * Picasso load Callback that holds a source ImageView and an array of output views in public
 * fields; both callbacks are empty here.
 */
package com.vellavan.wander2.customs;

import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;

public class PicassoCustomCallback implements Callback {

    public ImageView source;
    public View[] output;

    public PicassoCustomCallback(ImageView source, View[] output) {
        this.source = source;
        this.output = output;
    }

    @Override
    public void onSuccess() {}

    @Override
    public void onError() {}

}
