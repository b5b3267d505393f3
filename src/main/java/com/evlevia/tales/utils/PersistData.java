package com.evlevia.tales.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small integer settings kept in the app's SharedPreferences; a key that was never set reads -1.
 */
public class PersistData {

    private static final String PREFERENCES_NAME = "tales";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getIntData(Context context, String key) {
        // -1 marks a key never set, so -1 cannot also be stored as a real value.
        return preferences(context).getInt(key, -1);
    }

    public static void setIntData(Context context, String key, int value) {
        // apply() writes to disk in the background; a later read in the same process already sees
        // the new value.
        preferences(context).edit().putInt(key, value).apply();
    }
}
