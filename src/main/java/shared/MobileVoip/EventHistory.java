/*
 * Keeps a bounded, thread-safe list of category-tagged text lines in one shared instance; add
 * drops the oldest line once 200 are held, and getEvents hands out a copy.
 */
package shared.MobileVoip;

import java.util.ArrayList;
import java.util.List;

/**
 * The last events of the app, by category, kept for diagnostics.
 */
public class EventHistory {
    public enum Category { Phone, VoipOut, VCCB, P2P, User, Connectivity }

    private static final int MAX_EVENTS = 200;

    public static final EventHistory instance = new EventHistory();

    private final List<String> events = new ArrayList<>();

    public synchronized void add(Category category, String text) {
        // Equality is enough because add is the only writer and never lets the list pass
        // MAX_EVENTS; the 201st event removes the first.
        if (events.size() == MAX_EVENTS) {
            events.remove(0);
        }
        events.add(category + ": " + text);
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
