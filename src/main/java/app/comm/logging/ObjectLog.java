package app.comm.logging;

/**
 * Logs through the app's one logger with the sending object's class as the tag.
 */
public class ObjectLog {
    public static void debug(Object source, String message) {
        app.comm.util.AppLog.debug(source.getClass().getSimpleName(), message);
    }
}
