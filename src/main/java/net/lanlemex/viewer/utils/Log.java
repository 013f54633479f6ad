/*
 * Writes every line to android.util.Log under one shared tag. The tag is the literal "Log" until
 * setApplicationContext replaces it with the package name.
 */
package net.lanlemex.viewer.utils;

import android.content.Context;

/**
 * Wraps android.util.Log with the tag of the application given to setApplicationContext.
 */
public class Log {
    private static String tag = "Log";

    public static void setApplicationContext(Context context) {
        tag = context.getPackageName();
    }

    public static void v(String message) {
        android.util.Log.v(tag, message);
    }

    public static void i(String label, String message) {
        // The label goes in front of the message as "label: message".
        android.util.Log.i(tag, label + ": " + message);
    }

    public static void i(Throwable throwable) {
        // Logs at info level, with the throwable's text as the message and its stack trace
        // attached.
        android.util.Log.i(tag, throwable.toString(), throwable);
    }

    public static void w(Throwable throwable) {
        android.util.Log.w(tag, throwable);
    }
}
