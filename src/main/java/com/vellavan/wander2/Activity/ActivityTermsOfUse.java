package com.vellavan.wander2.Activity;

import android.os.Bundle;

import com.vellavan.wander2.R;

/**
 * The terms of use, opened from both sign-in screens.
 */
public class ActivityTermsOfUse extends Template {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_use);
    }
}
