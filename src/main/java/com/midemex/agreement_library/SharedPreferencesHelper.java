/*
 * Keeps one SharedPreferences file in a static field for int reads and writes from anywhere in the
 * process. init must run before getInt or applyInt, because both use the field directly.
 */
package com.midemex.agreement_library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to one SharedPreferences file, opened by init.
 */
public class SharedPreferencesHelper {
    private static SharedPreferences sPreferences;

    private SharedPreferencesHelper() {
    }

    public static void init(Context context, String fileName) {
        // Keeps the application context, so no activity is held. A later init switches every
        // caller to the new file.
        sPreferences = context.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defaultValue) {
        return sPreferences.getInt(key, defaultValue);
    }

    public static void applyInt(String key, int value) {
        // apply writes to disk asynchronously, but getInt sees the new value at once.
        sPreferences.edit().putInt(key, value).apply();
    }
}
