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
    /** Parse keeps its setup for the whole process. */
    static boolean parseReady;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        io.branch.referral.Branch.getAutoInstance(this);
        if (!parseReady) {
            com.parse.Parse.initialize(new com.parse.Parse.Configuration.Builder(this)
                    .applicationId(ConstantValues.ParseAppID())
                    .clientKey(ConstantValues.ParseClientKey())
                    .server(ConstantValues.ParseURL())
                    .build());
            parseReady = true;
        }
    }

    /** Ties the signed-in user to the per-user services. Runs off the UI thread after login. */
    public void Register(fbUser user) {
        Parse.Authentication(user);
        Analytic.setProfile(user);
        Analytic.setCustomDimensios(user);
    }
}
