package com.lanviza.d;

/**
 * What an upload tells: a(int) how far it has gone, in percent; a() that all of it went out.
 */
public interface z {
   void a();

   void a(int progress);
}
