package com.belravo.trillian.android;

import android.util.Log;

/**
 * Logging facade of the camelCase code: each entry goes to the Android log under its tag and,
 * like every other log line of the app, to LogFile (kept only while logging is switched on).
 */
public final class ErrorLogger {

    private ErrorLogger() {
    }

    private static void write(int priority, String tag, String message, Throwable t) {
        try {
            if (t != null)
                Log.println(priority, tag, message + '\n' + Log.getStackTraceString(t));
            else
                Log.println(priority, tag, message);
        } catch (Throwable ignored) {
            // android.util.Log is missing outside Android (plain unit tests).
        }
        LogFile.GetInstance().Write(tag + ": " + message);
    }

    /** Logs an exception: the text in prefix (a method name and what failed), then the exception. */
    public static void log(Throwable t, StringBuilder prefix, String tag) {
        write(Log.ERROR, tag, prefix.append(t).toString(), t);
    }

    public static void logException(Throwable t, StringBuilder prefix, String tag) {
        log(t, prefix, tag);
    }

    public static void logError(Throwable t, StringBuilder prefix, String tag) {
        log(t, prefix, tag);
    }

    /** Logs an exception with where it happened. */
    public static void logException(String where, Throwable t) {
        write(Log.ERROR, "Trillian", where + ": " + t, t);
    }

    /** Logs a message and the exception behind it. */
    public static void error(String message, String tag, Throwable t) {
        write(Log.ERROR, tag, message + t, t);
    }

    public static void logError(String message, String tag, Throwable t) {
        error(message, tag, t);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message, null);
    }

    public static void log(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message, null);
    }
}
