package com.vellavan.wander2;

/**
 * Settings. Each server the app talks to is a system property, pointing at this machine unless set.
 */
public class ConstantValues {
    /** Delay in ms before an autocomplete query is sent. */
    public static final long AUTOCOMPLETE_TIMER = 500;
    /** Seconds a stored profile stays fresh. */
    public static final int UPDATE_TIME = 3600;

    static String setting(String name, String def) {
        return System.getProperty("wander." + name, def);
    }

    /** The app's REST backend, ending in "/". */
    public static String URL() {
        return setting("url", "http://127.0.0.1:8095/");
    }

    public static String FacebookClientID() {
        return setting("facebook_client_id", "wander-android");
    }

    /** The realtime database root, without a trailing "/". */
    public static String FirebaseURL() {
        return setting("firebase_url", "https://wander.firebaseio.example");
    }
}
