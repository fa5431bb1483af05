package app.comm.logging;

import app.comm.util.AppLog;

/**
 * Logs through the app's one logger with the sending object's class as the tag.
 */
public class ObjectLog {
    public static void debug(Object source, String message) {
        AppLog.debug(source.getClass().getSimpleName(), message);
    }
}
