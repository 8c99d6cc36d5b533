/*
 * Wraps one private SharedPreferences file named "TestPreference". Each put goes through a single
 * shared editor and commits right away; each get returns the stored value or the supplied default.
 */
package com.landicorp.com.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    Context context;

    SharedPreferences prefs;
    SharedPreferences.Editor editor;



    public PrefsStore(Context context) {
        super();
        this.context = context;

        prefs = this.context.getSharedPreferences(
                "TestPreference", Context.MODE_PRIVATE);
        // One editor is created here and reused for every put.
        editor = prefs.edit();
    }

    public void putString(String key, String value) {

        editor.putString(key, value);
        // commit writes synchronously to disk; its boolean result is ignored.
        editor.commit();
    }

    public void putFloat(String key, float value) {

        editor.putFloat(key, value);
        editor.commit();
    }

    public void putInt(String key, int value) {

        editor.putInt(key, value);
        editor.commit();
    }

    public void putLong(String key, long value) {

        editor.putLong(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {

        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * dumpValue is returned when the key is absent. A key stored under another type makes
     * SharedPreferences throw ClassCastException.
     */
    public boolean getBoolean(String key, boolean dumpValue) {

        return prefs.getBoolean(key, dumpValue);
    }

    public int getInt(String key, int dumpValue) {

        return prefs.getInt(key, dumpValue);
    }

    public long getLong(String key, long dumpValue) {

        return prefs.getLong(key, dumpValue);
    }

    public String getString(String key, String dumpValue) {

        return prefs.getString(key, dumpValue);
    }

    public float getFloat(String key, float dumpValue) {

        return prefs.getFloat(key, dumpValue);
    }

}
