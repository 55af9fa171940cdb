package com.vellavan.wander2.Activity;

import android.os.Bundle;

import com.vellavan.wander2.R;

/**
 * Only inflates the channel main layout and reads no extras.
 */
public class ActivityChannelJoin extends Template{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_main);

    }
}
