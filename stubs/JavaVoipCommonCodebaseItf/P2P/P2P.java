// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.P2P;

import java.util.HashMap;
import java.util.Map;

public class P2P {
    private static P2P instance;
    private IP2P callback;
    private final Map<Integer, IP2P.CallResult> endedSessions = new HashMap<>();

    public static synchronized P2P getInstance() {
        if (instance == null) {
            instance = new P2P();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public synchronized void SetCallback(IP2P cb) {
        callback = cb;
    }

    public synchronized int EndSession(int reference, IP2P.CallResult result, String information) {
        if (reference <= 0 || endedSessions.containsKey(reference)) {
            return 1;
        }
        endedSessions.put(reference, result != null ? result : IP2P.CallResult.callResultNormal);
        return 0;
    }

    public synchronized int EndSession(int reference, String information) {
        return EndSession(reference, IP2P.CallResult.callResultNormal, information);
    }

    public synchronized IP2P.CallResult GetEndResult(int reference) {
        return endedSessions.get(reference);
    }
}
