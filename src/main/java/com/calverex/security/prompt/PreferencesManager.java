/*
 * Reads and writes longs and strings in one private preferences file named from the package name
 * plus "_preferences". Separate instances, such as the prompt's and the tests', all reach that
 * same file.
 */
package com.calverex.security.prompt;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences, where the security prompt keeps its hour and its text.
 */
public class PreferencesManager {

    private final SharedPreferences preferences;

    public PreferencesManager(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    /**
     * apply() changes the in-memory values at once and writes the file in the background, so a get
     * right after the put already returns the new value.
     */
    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
