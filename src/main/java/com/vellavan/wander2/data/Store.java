/*
 * Reads and writes single values in one private SharedPreferences file named by PREFS, committing
 * each write synchronously before the call returns. When a key is absent, getString gives null,
 * getInt without a default gives 0, and the other getters give the default passed in.
 */
package com.vellavan.wander2.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences save/get helpers behind StoreData.
 */
public class Store {
    static final String PREFS = "wander2";

    public static SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void save(Context c, String key, String value) {
        // commit() writes to storage before returning, so a read right after a save sees the new
        // value.
        getPrefs(c).edit().putString(key, value).commit();
    }

    public static void save(Context c, String key, int value) {
        getPrefs(c).edit().putInt(key, value).commit();
    }

    public static void save(Context c, String key, long value) {
        getPrefs(c).edit().putLong(key, value).commit();
    }

    /** Null when the key was never saved. */
    public static String getString(Context c, String key) {
        return getPrefs(c).getString(key, null);
    }

    public static int getInt(Context c, String key) {
        // A missing int key reads as 0.
        return getInt(c, key, 0);
    }

    public static int getInt(Context c, String key, int def) {
        return getPrefs(c).getInt(key, def);
    }

    public static long getLong(Context c, String key, long def) {
        return getPrefs(c).getLong(key, def);
    }
}
