package com.vellavan.wander2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.net.URI;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Test support: the backend stand-in on the app's backend setting (started once per JVM; PostgreSQL and
 * parse-server are started by .ci/run), and a wait that idles the main looper until a condition holds.
 */
public class Servers {
    static Backend backend;

    public static synchronized void backend() {
        if (backend == null && !Boolean.getBoolean("wander.backend_started")) {
            backend = Backend.start(URI.create(ConstantValues.URL()).getPort());
            System.setProperty("wander.backend_started", "true");
        }
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
