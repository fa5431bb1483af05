package shared.MobileVoip;

/**
 * Looks up extra contact data in the background; held back while a call runs.
 */
public class ContactEnrichment {
    private boolean blocked = false;

    public synchronized void block() {
        blocked = true;
    }

    public synchronized void unblock() {
        blocked = false;
    }

    public synchronized boolean isBlocked() {
        return blocked;
    }
}
