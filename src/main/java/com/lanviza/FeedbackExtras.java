package com.lanviza;

/**
 * The extras the feedback screen gets: z the session id, x the seconds since the session started (float),
 * y the app token, A the app the session runs in.
 */
public final class FeedbackExtras {
   public static final String z = "com.lanviza.session";
   public static final String x = "com.lanviza.seconds";
   public static final String y = "com.lanviza.token";
   public static final String A = "com.lanviza.app";
}
