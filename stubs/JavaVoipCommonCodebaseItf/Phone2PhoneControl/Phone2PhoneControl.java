// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.Phone2PhoneControl;

import java.util.HashMap;
import java.util.Map;

public class Phone2PhoneControl {
    private static Phone2PhoneControl instance;
    private IPhone2PhoneControl callback;
    private int nextReference = 1;
    private final Map<Integer, IPhone2PhoneControl.CallInformation> calls = new HashMap<>();

    public static synchronized Phone2PhoneControl getInstance() {
        if (instance == null) {
            instance = new Phone2PhoneControl();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public synchronized void SetCallback(IPhone2PhoneControl cb) {
        callback = cb;
    }

    public synchronized int StartCall(int[] reference, String aSideNumber, String bSideNumber) {
        if (aSideNumber == null || aSideNumber.isEmpty() || bSideNumber == null || bSideNumber.isEmpty()
                || aSideNumber.equals(bSideNumber)) {
            return 1;
        }
        IPhone2PhoneControl.CallInformation info = new IPhone2PhoneControl.CallInformation();
        info.ASideInfo = newSide(aSideNumber);
        info.BSideInfo = newSide(bSideNumber);
        int ref = nextReference++;
        calls.put(ref, info);
        reference[0] = ref;
        return 0;
    }

    public synchronized int EndCall(int reference) {
        return calls.remove(reference) != null ? 0 : 1;
    }

    public synchronized IPhone2PhoneControl.CallInformation GetInformation(int reference) {
        return calls.get(reference);
    }

    private static IPhone2PhoneControl.SideInfo newSide(String number) {
        IPhone2PhoneControl.SideInfo side = new IPhone2PhoneControl.SideInfo();
        side.Nr = number;
        side.State = IPhone2PhoneControl.SideState.Calling;
        return side;
    }
}
