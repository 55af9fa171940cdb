package com.lanviza.e;

/**
 * The configuration the SDK was started with: getToken() is the app token.
 */
public final class Configuration {
   private final String token;

   public Configuration(String token) {
      this.token = token;
   }

   public String getToken() {
      return this.token;
   }
}
