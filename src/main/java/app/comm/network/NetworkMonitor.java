package app.comm.network;

/**
 * Watches the network during a call; reset when the call ends so the next call starts clean.
 */
public class NetworkMonitor {
    private static final NetworkMonitor instance = new NetworkMonitor();

    private long monitoringSince = System.currentTimeMillis();

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public synchronized void reset() {
        monitoringSince = System.currentTimeMillis();
    }

}
