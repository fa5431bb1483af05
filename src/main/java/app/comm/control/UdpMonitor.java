package app.comm.control;

/**
 * The UDP disruption monitor's settings, as AppCommunicationControl hands them out.
 */
public interface UdpMonitor {
    int getIdleTimeoutMs();

    int getPendingTimeoutMs();
}
