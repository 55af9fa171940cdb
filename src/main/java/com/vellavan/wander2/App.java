package com.vellavan.wander2;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.vellavan.wander2.model.fbUser;
import com.vellavan.wander2.server.Analytic;
import com.vellavan.wander2.server.Parse;

/**
 * The application: starts the SDKs once per process and ties the signed-in user to them.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        io.branch.referral.Branch.getAutoInstance(this);
    }

    /** Ties the signed-in user to the per-user services. Runs off the UI thread after login. */
    public void Register(fbUser user) {
        Parse.Authentication(user);
        Analytic.setProfile(user);
        Analytic.setCustomDimensios(user);
    }
}
