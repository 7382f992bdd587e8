/*
 * Static wrappers over android.util.Log, one per level. GPMethods uses the error one; a tag
 * reaches logcat with the prefix added, so "GPMethods" becomes "TY-GPMethods".
 */
package com.cylalix.smartpos.tysmartposapi.utils;

import android.util.Log;

/**
 * SDK log: tags are prefixed so the SDK's lines can be told apart in logcat.
 */
public class TYLog {
    private static final String PREFIX = "TY-";

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }
}
