package com.localytics.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Localytics analytics SDK (an analytics service, not served by any registry):
 * it keeps what it is told, in the process.
 */
public class Localytics {
    public static final List<String> screens = new ArrayList<>();
    public static final List<String> events = new ArrayList<>();
    public static final Map<String, Object> profile = new HashMap<>();
    public static final Map<Integer, String> dimensions = new HashMap<>();

    public static void tagScreen(String screen) {
        screens.add(screen);
    }

    public static void tagEvent(String event, Map<String, String> attributes) {
        events.add(event + attributes);
    }

    public static void setProfileAttribute(String key, long value) {
        profile.put(key, value);
    }

    public static void setProfileAttribute(String key, String value) {
        profile.put(key, value);
    }

    public static void setCustomDimension(int dimension, String value) {
        dimensions.put(dimension, value);
    }
}
