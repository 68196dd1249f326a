/*
 * Reads and writes one string under a fixed key in the app's private preferences file. getTime
 * returns null until setTime has run, and apply makes the new value visible to reads in the same
 * process at once.
 */
package com.hh.faxing.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

    private static final String NAME = "faxing";
    private static final String TIME = "time";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getTime(Context context) {
        return preferences(context).getString(TIME, null);
    }

    public static void setTime(Context context, String time) {
        preferences(context).edit().putString(TIME, time).apply();
    }
}
