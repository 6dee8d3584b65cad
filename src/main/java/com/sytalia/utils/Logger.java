/*
 * Thin wrappers over android.util.Log: log always writes at debug level under the fixed tag, while
 * the others use the caller's tag and the matching level.
 */
package com.sytalia.utils;

import android.util.Log;

/**
 * The SDK's log, under the tag "SytaLia" where no tag is given.
 */
public class Logger {
    private static final String TAG = "SytaLia";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
