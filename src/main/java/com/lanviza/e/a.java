package com.lanviza.e;

/**
 * The configuration the SDK was started with: r() is the app token.
 */
public final class a {
   private final String token;

   public a(String token) {
      this.token = token;
   }

   public String r() {
      return this.token;
   }
}
