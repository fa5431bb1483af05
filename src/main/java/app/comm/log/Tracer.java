package app.comm.log;

/**
 * The name MainActivity uses for the app's one tracer, app.comm.util.Tracer.
 */
public class Tracer extends app.comm.util.Tracer {
}
