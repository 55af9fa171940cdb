package com.lanviza.a;

/**
 * The session: its id (c().a()), the app it runs in (b().g()) and when it started (g(), in ms).
 */
public final class a {

   /** The session's id. */
   public static final class Id {
      private final String id;

      Id(String id) {
         this.id = id;
      }

      public String a() {
         return this.id;
      }
   }

   /** The app the session runs in. */
   public static final class App {
      private final String name;

      App(String name) {
         this.name = name;
      }

      public String g() {
         return this.name;
      }
   }

   private final Id id;
   private final App app;
   private final long start = System.currentTimeMillis();

   public a(String id, String app) {
      this.id = new Id(id);
      this.app = new App(app);
   }

   public App b() {
      return this.app;
   }

   public Id c() {
      return this.id;
   }

   public long g() {
      return this.start;
   }
}
