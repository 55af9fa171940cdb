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

    /** Outside look-ups: GeoNames, the geocoder and the IP city; the backend stand-in answers them here. */
    public static String GeonamesHost() {
        return setting("geonames_host", URL() + "geonames");
    }

    public static String GeocodeURL() {
        return setting("geocode_url", URL() + "geocode/json");
    }

    public static String IpCityURL() {
        return setting("ipcity_url", URL() + "ipcity/json");
    }

    public static String FacebookClientID() {
        return setting("facebook_client_id", "wander-android");
    }

    /** The Parse server, its application id and client key. */
    public static String ParseURL() {
        return setting("parse_url", "http://127.0.0.1:1337/parse/");
    }

    public static String ParseAppID() {
        return setting("parse_app_id", "wander2");
    }

    public static String ParseClientKey() {
        return setting("parse_client_key", "wander2-client");
    }

    /** The realtime database root, without a trailing "/". */
    public static String FirebaseURL() {
        return setting("firebase_url", "https://wander.firebaseio.example");
    }
}
