/*
 * Static helpers that read and write single values in the private "Setting" SharedPreferences
 * file, one entry per key. Writes use apply, so the in-memory value updates at once while the disk
 * write happens asynchronously. Reads return the caller's default when the key is absent.
 */
package com.dorratec.camera;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingPrefs {

    public static void putInt(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Setting", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Setting", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Putting a null string removes the key, so later reads return their default.
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Setting", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * The third argument is only the default returned for a missing key and is never stored.
     * Reading a key that holds another type throws ClassCastException.
     */
    public static int getInt(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Setting", context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, value);
    }

    public static boolean getBoolean(Context context, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Setting", context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, value);
    }

    public static String getString(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Setting", context.MODE_PRIVATE);
        return sharedPreferences.getString(key, value);
    }
}
