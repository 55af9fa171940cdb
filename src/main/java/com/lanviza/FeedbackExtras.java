package com.lanviza;

/**
 * The extras the feedback screen gets: the session id, the seconds since the session started (float), the app token
 * and the app the session runs in.
 */
public final class FeedbackExtras {
   public static final String EXTRA_SESSION = "com.lanviza.session";
   public static final String EXTRA_SECONDS = "com.lanviza.seconds";
   public static final String EXTRA_TOKEN = "com.lanviza.token";
   public static final String EXTRA_APP = "com.lanviza.app";
}
