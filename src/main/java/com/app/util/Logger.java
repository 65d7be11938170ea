/*
 * Routes tagged log messages by the static debugEnabled switch: when it is on, every level goes to
 * XLog as "[tag]  message"; when it is off, verbose and warn are dropped and info and error go to
 * Android's Log.
 */
package com.app.util;

import android.util.Log;

import com.elvishew.xlog.XLog;

public final class Logger {

    public static boolean debugEnabled = false;

    public static void verbose(String tag, String message) {
        if (debugEnabled) {
            XLog.v("[" + tag + "]  " + message);
        }
    }

    public static void info(String tag, String message) {
        if (debugEnabled) {
            XLog.i("[" + tag + "]  " + message);
        } else {
            // String.valueOf turns a null message into "null".
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void warn(String tag, String message) {
        if (debugEnabled) {
            XLog.w("[" + tag + "]  " + message);
        }
    }

    public static void error(String tag, String message, Throwable throwable) {
        if (debugEnabled) {
            XLog.e("[" + tag + "]  " + message, throwable);
        } else {
            Log.e(tag, String.valueOf(message), throwable);
        }
    }

}
