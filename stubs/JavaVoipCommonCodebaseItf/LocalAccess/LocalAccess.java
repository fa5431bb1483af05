// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.LocalAccess;

import java.util.HashMap;
import java.util.Map;

public class LocalAccess {
    private static LocalAccess instance;
    private ILocalAccess callback;
    private int nextReference = 1;
    private int simOperatorCode = -1;
    private boolean wizardCompleted;
    private String ownNumber;
    private Request lastRequest;
    private final Map<Integer, Request> pending = new HashMap<>();

    private static class Request {
        final String remoteParty;
        final int mccMnc;
        final int callingCode;

        Request(String remoteParty, int mccMnc, int callingCode) {
            this.remoteParty = remoteParty;
            this.mccMnc = mccMnc;
            this.callingCode = callingCode;
        }
    }

    public static synchronized LocalAccess getInstance() {
        if (instance == null) {
            instance = new LocalAccess();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public synchronized void SetCallback(ILocalAccess cb) {
        callback = cb;
    }

    public synchronized void SetSIMImsiOperatorCode(int code) {
        simOperatorCode = code;
    }

    public synchronized int GetSIMIsoCountryCode() {
        return simOperatorCode;
    }

    public synchronized boolean GetWizardCompleted() {
        return wizardCompleted;
    }

    public synchronized void SetWizardCompleted() {
        wizardCompleted = true;
    }

    public synchronized void SetOwnNumber(String number) {
        ownNumber = number;
    }

    public synchronized String GetOwnNumber() {
        return ownNumber;
    }

    public synchronized int RequestLocalAccessNumber(int[] reference, String remoteParty, int mccMnc, int callingCode) {
        if (callingCode <= 0) {
            return 9000;
        }
        if (remoteParty == null || !remoteParty.matches("\\+?[0-9]+")) {
            return 9001;
        }
        int ref = nextReference++;
        lastRequest = new Request(remoteParty, mccMnc, callingCode);
        pending.put(ref, lastRequest);
        reference[0] = ref;
        return 0;
    }

    public synchronized void CancelRequest(int reference) {
        pending.remove(reference);
    }

    public synchronized boolean IsRequestPending(int reference) {
        return pending.containsKey(reference);
    }

    public synchronized int GetCallIsoCountryCode() {
        return lastRequest != null ? lastRequest.callingCode : -1;
    }
}
