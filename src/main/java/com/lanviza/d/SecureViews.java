package com.lanviza.d;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The secure views: ids the app named (log tag "lanviza-secure-viewid") as views to keep out of screen captures.
 * This fragment captures no screens, so the ids are only kept.
 */
public final class SecureViews {
   private static final Set<Integer> ids = Collections.synchronizedSet(new HashSet<Integer>());

   public static void add(Integer id) {
      ids.add(id);
   }
}
