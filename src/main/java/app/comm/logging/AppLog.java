package app.comm.logging;

/**
 * The name the fragments use for the app's one logger, app.comm.util.AppLog.
 */
public class AppLog extends app.comm.util.AppLog {
}
