// Stand-in for the analytics service, used so the app runs under Robolectric.
package analytics;

import java.util.ArrayList;
import java.util.List;

public class Analytics {
    private final List<String> events = new ArrayList<>();

    public synchronized void trackEvent(String category, String action, String label, long value) {
        events.add(category + "|" + action + "|" + label + "|" + value);
    }

    public synchronized void logEvent(String event, String action) {
        events.add(event + "|" + action);
    }

    public synchronized void logEvent(String event, String action, String accountId) {
        events.add(event + "|" + action + "|" + accountId);
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
