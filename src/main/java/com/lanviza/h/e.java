package com.lanviza.h;

/**
 * The endpoint's reply: a(String) the body of a success, a(Throwable, String) a failure and what is known of it.
 */
public abstract class e {
   public abstract void a(String message);

   public abstract void a(Throwable error, String message);
}
