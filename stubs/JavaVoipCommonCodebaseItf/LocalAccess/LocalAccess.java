// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.LocalAccess;

import java.util.HashMap;
import java.util.Map;

public class LocalAccess {
    private static final Map<Integer, Integer> CALLING_CODE_BY_MCC = new HashMap<>();

    static {
        int[][] table = {{204, 31}, {206, 32}, {208, 33}, {214, 34}, {222, 39}, {228, 41}, {232, 43}, {234, 44},
                {238, 45}, {240, 46}, {242, 47}, {260, 48}, {262, 49}, {268, 351}, {272, 353}, {310, 1}};
        for (int[] row : table) {
            CALLING_CODE_BY_MCC.put(row[0], row[1]);
        }
    }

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

    /**
     * The calling code of the country whose MCC starts the SIM's IMSI operator code (MCC and a
     * two- or three-digit MNC), -1 when it is not known.
     */
    public synchronized int GetSIMIsoCountryCode() {
        String code = String.valueOf(simOperatorCode);
        if (simOperatorCode <= 0 || code.length() < 5) {
            return -1;
        }
        Integer callingCode = CALLING_CODE_BY_MCC.get(Integer.parseInt(code.substring(0, 3)));
        return callingCode != null ? callingCode : -1;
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
