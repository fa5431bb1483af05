package solredor.MobileVoip.NonWidgets;

/**
 * The call the user started last: where from, its type and number; reset when the call screen
 * closes.
 */
public class CallSession {
    private static final CallSession instance = new CallSession();

    private String source = null;
    private int callType = 0;
    private String phoneNumber = null;

    public static CallSession getInstance() {
        return instance;
    }

    public synchronized void start(String source, int callType, String phoneNumber) {
        this.source = source;
        this.callType = callType;
        this.phoneNumber = phoneNumber;
    }

    public synchronized void reset() {
        start(null, 0, null);
    }

}
