/*
 * Thin wrappers over android.util.Log at five levels; debug always uses the default tag, while
 * warn and error always take one.
 */
package com.tordera.sfapp.tool;

import android.util.Log;

/**
 * 日志输出，单参数方法使用默认 tag "sfapp"
 */
public class Logger {

    private static final String TAG = "sfapp";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.v(tag, String.valueOf(msg));
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
