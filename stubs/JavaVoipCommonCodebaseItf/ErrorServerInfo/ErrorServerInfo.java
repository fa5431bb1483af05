// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.ErrorServerInfo;

import java.util.HashMap;
import java.util.Map;

public class ErrorServerInfo {
    private static ErrorServerInfo instance;
    private final Map<String, String> serverTexts = new HashMap<>();

    public static synchronized ErrorServerInfo getInstance() {
        if (instance == null) {
            instance = new ErrorServerInfo();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public synchronized void SetServerText(String defaultText, String serverText) {
        serverTexts.put(defaultText, serverText);
    }

    public synchronized String GetHeader(String defaultText) {
        return lookup(defaultText);
    }

    public synchronized String GetMediumText(String defaultText) {
        return lookup(defaultText);
    }

    private String lookup(String defaultText) {
        String text = serverTexts.get(defaultText);
        return text != null ? text : defaultText;
    }
}
