/*
 * Writes through android.util.Log at debug, info, warning and error levels. Debug lines appear
 * only after start has turned on verbose logging, while every other level is always written.
 */
package app.comm.util;

import android.util.Log;

import java.util.Locale;

/**
 * The app's one logger.
 */
public class AppLog {
    /**
     * Volatile, so the value set by start is seen by logging calls on any thread. It is false
     * until start is called.
     */
    private static volatile boolean verbose = false;

    /**
     * Starts logging; with verbose set, debug lines are written too.
     */
    public static void start(boolean verboseLogging) {
        verbose = verboseLogging;
        Log.i("APPLOG", "Logging started, verbose: " + verboseLogging);
    }

    public static void debug(String tag, String message) {
        // While verbose is off, debug lines are dropped. Every other method here writes
        // regardless.
        if (verbose) {
            Log.d(tag, message);
        }
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void exception(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void logFormat(String tag, String format, Object... args) {
        // Locale.US keeps number formatting the same whatever the device locale.
        Log.i(tag, String.format(Locale.US, format, args));
    }
}
