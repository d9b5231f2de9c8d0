/*
 * Writes any object, null included, to the debug log under one tag.
 */
package com.welnera.radioworld.utils;

import android.util.Log;

/**
 * Debug output under one tag.
 */
public class Logger {

    private static final String TAG = "RadioWorld";

    public static void show(Object message) {
        Log.d(TAG, String.valueOf(message));
    }
}
