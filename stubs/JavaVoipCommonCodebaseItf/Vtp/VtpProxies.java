// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.Vtp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VtpProxies {
    private static VtpProxies instance;
    private final List<Proxy> proxies = new ArrayList<>();
    private final List<Dns> wellKnownHosts = new ArrayList<>();
    private final Map<String, String> clientSettings = new LinkedHashMap<>();

    public static synchronized VtpProxies getInstance() {
        if (instance == null) {
            instance = new VtpProxies();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public synchronized void AddProxies(Proxy[] p) {
        if (p != null) {
            for (Proxy proxy : p) {
                proxies.add(proxy);
            }
        }
    }

    public synchronized void AddWellKnownHosts(Dns[] d) {
        if (d != null) {
            for (Dns dns : d) {
                wellKnownHosts.add(dns);
            }
        }
    }

    public synchronized void SetClientSettings(Setting[] s) {
        if (s != null) {
            for (Setting setting : s) {
                clientSettings.put(setting.getName(), setting.getValue());
            }
        }
    }

    public synchronized List<Proxy> GetProxies() {
        return new ArrayList<>(proxies);
    }

    public synchronized List<Dns> GetWellKnownHosts() {
        return new ArrayList<>(wellKnownHosts);
    }

    public synchronized String GetClientSetting(String name) {
        return clientSettings.get(name);
    }
}
