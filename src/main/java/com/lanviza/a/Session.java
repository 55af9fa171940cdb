package com.lanviza.a;

/**
 * The session: its id (getId().getValue()), the app it runs in (getApp().getName()) and when it started
 * (getStartTime(), in ms).
 */
public final class Session {

   /** The session's id. */
   public static final class Id {
      private final String id;

      Id(String id) {
         this.id = id;
      }

      public String getValue() {
         return this.id;
      }
   }

   /** The app the session runs in. */
   public static final class App {
      private final String name;

      App(String name) {
         this.name = name;
      }

      public String getName() {
         return this.name;
      }
   }

   private final Id id;
   private final App app;
   private final long start = System.currentTimeMillis();

   public Session(String id, String app) {
      this.id = new Id(id);
      this.app = new App(app);
   }

   public App getApp() {
      return this.app;
   }

   public Id getId() {
      return this.id;
   }

   public long getStartTime() {
      return this.start;
   }
}
