package app.comm.util;

import java.util.Locale;

/**
 * The app's one tracer: method entry and exit, formatted trace lines and lock sections, written
 * through AppLog.
 */
public class Tracer {
    private static final String TAG = "TRACE";

    public static void enter() {
        AppLog.debug(TAG, "> " + caller());
    }

    public static void leave() {
        AppLog.debug(TAG, "< " + caller());
    }

    public static void note(String text) {
        AppLog.debug(TAG, text);
    }

    public static void trace(Object source, String format, Object... args) {
        AppLog.debug(TAG, source.getClass().getSimpleName() + ": " + String.format(Locale.US, format, args));
    }

    public static void beginLock() {
        AppLog.debug(TAG, "lock taken by " + caller());
    }

    public static void endLock() {
        AppLog.debug(TAG, "lock released by " + caller());
    }

    private static String caller() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 0 getStackTrace, 1 caller(), 2 the Tracer method, 3 its caller
        return stack.length > 3 ? stack[3].getClassName() + "." + stack[3].getMethodName() : "?";
    }
}
