// Stand-in for the legacy Firebase client (com.firebase.client): no Firebase server can be had here.
package com.firebase.client;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    /** Placeholder replaced by the current time in ms when the write is applied to the tree. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
