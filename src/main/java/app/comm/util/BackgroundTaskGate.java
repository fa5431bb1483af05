package app.comm.util;

/**
 * Holds background work back while a call runs: block() closes the gate until unblock(), and
 * background tasks ask isBlocked() before they start.
 */
public class BackgroundTaskGate {
    private static final BackgroundTaskGate instance = new BackgroundTaskGate();

    private boolean blocked = false;
    private int maxMinutes = 0;
    private long blockedSince = 0L;

    public static BackgroundTaskGate getInstance() {
        return instance;
    }

    /**
     * Closes the gate; it opens again by itself once maxMinutes have passed, so a lost unblock
     * cannot hold background work back for ever.
     */
    public synchronized void block(int maxMinutes) {
        this.blocked = true;
        this.maxMinutes = maxMinutes;
        this.blockedSince = System.currentTimeMillis();
        AppLog.debug("GATE", "Background tasks blocked for at most " + maxMinutes + " min");
    }

    public synchronized void unblock() {
        blocked = false;
        AppLog.debug("GATE", "Background tasks unblocked");
    }

    public synchronized boolean isBlocked() {
        if (blocked && System.currentTimeMillis() - blockedSince > maxMinutes * 60000L) {
            blocked = false;
        }
        return blocked;
    }
}
