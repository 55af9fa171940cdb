package com.vellavan.wander2.Activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.vellavan.wander2.R;
import com.vellavan.wander2.data.StoreData;

/**
 * The launcher: routes to sign-in when no one is signed in, else hosts the app's pages.
 */
public class Main extends Template {
    public static int PAGE_CHANNEL = 1;
    public static int PAGE_CHANNEL_MESSAGES = 2;
    public static int PAGE_MESSAGES = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!StoreData.isLogin(this)) {
            startActivity(new Intent(this, LoginNew.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    public void OpenPlayStore() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }
}
