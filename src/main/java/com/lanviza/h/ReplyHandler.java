package com.lanviza.h;

/**
 * The endpoint's reply: onSuccess(String) the body of a success, onFailure(Throwable, String) a failure and what
 * is known of it.
 */
public abstract class ReplyHandler {
   public abstract void onSuccess(String message);

   public abstract void onFailure(Throwable error, String message);
}
