package app.comm.control;

/**
 * A request that AppCommunicationControl keeps a field for; it sets none yet.
 */
public class PendingRequest {
}
