/*
 * Wraps android.util.Log at info, debug and error levels behind the LOGGABLE switch, and the
 * one-argument forms log under the tag "mividex". LOGGABLE is a constant true, so every call
 * reaches Log.
 */
package com.mividex.driver.util;

import android.util.Log;

public class LogUtil {
    public static final boolean LOGGABLE = true;
    private static final String DEFAULT_TAG = "mividex";

    public static void i(String tag, String msg) {
        if (LOGGABLE) {
            Log.i(tag, msg);
        }
    }

    public static void i(String msg) {
        i(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (LOGGABLE) {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LOGGABLE) {
            Log.e(tag, msg);
        }
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }
}
