// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.CallControl;

import java.util.HashMap;
import java.util.Map;

public class CallControl {
    private static CallControl instance;
    private ICallControl callback;
    private int nextReference = 1;
    private final Map<Integer, String> activeCalls = new HashMap<>();
    private final Map<Integer, StringBuilder> sentDtmf = new HashMap<>();

    public static synchronized CallControl getInstance() {
        if (instance == null) {
            instance = new CallControl();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public synchronized void SetCallback(ICallControl cb) {
        callback = cb;
    }

    public synchronized int StartCall(int[] reference, String number) {
        // The provider's servers judge the number and answer a bad one through End.
        if (number == null || number.isEmpty()) {
            return 1;
        }
        int ref = nextReference++;
        activeCalls.put(ref, number);
        reference[0] = ref;
        return 0;
    }

    public synchronized int EndCall(int reference) {
        return activeCalls.remove(reference) != null ? 0 : 1;
    }

    public synchronized int SendDtmf(int reference, String digits) {
        if (!activeCalls.containsKey(reference)) {
            return 1;
        }
        if (digits != null) {
            sentDtmf.computeIfAbsent(reference, r -> new StringBuilder()).append(digits);
        }
        return 0;
    }

    public synchronized String GetSentDtmf(int reference) {
        StringBuilder digits = sentDtmf.get(reference);
        return digits != null ? digits.toString() : "";
    }

    public synchronized int AudioDeviceStopped(int reference, String error) {
        return EndCall(reference);
    }

    public synchronized int GetActiveCallCount() {
        return activeCalls.size();
    }

    public synchronized boolean IsCallActive(int reference) {
        return activeCalls.containsKey(reference);
    }

    public synchronized String GetNumber(int reference) {
        return activeCalls.get(reference);
    }
}
