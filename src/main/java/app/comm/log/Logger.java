package app.comm.log;

/**
 * The name MainActivity uses for the app's one logger, app.comm.util.AppLog.
 */
public class Logger extends app.comm.util.AppLog {
}
