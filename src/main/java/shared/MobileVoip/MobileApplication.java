package shared.MobileVoip;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;
import app.comm.control.AppCommunicationControl;
import app.comm.control.CallEventNotifier;
import app.comm.control.ConfigStorage;
import app.comm.control.ConnectionControl;
import app.comm.control.Contacts;
import app.comm.control.Features;
import app.comm.control.MediaControl;
import app.comm.control.PhoneControl;
import app.comm.control.PushControl;
import app.comm.control.UserControl;
import app.comm.util.AppLog;
import solredor.MobileVoip.services.RemoteLog;

/**
 * The app's Application: it holds every control, which initialize() creates.
 */
public abstract class MobileApplication extends Application {
    public static MobileApplication instance;

    public ConfigStorage configStorage;
    public Features features;
    public UserControl userControl;
    public AppCommunicationControl communicationControl;
    public CallEventNotifier callEventNotifier;
    public CallLogRepository callLogRepository;
    public PhoneControl phoneControl;
    public MediaControl mediaControl;
    public Contacts contacts;
    public PushControl pushControl;
    public ConnectionControl connection;
    protected Analytics analytics;

    /**
     * The reasons of the diagnostic runs started, oldest first.
     */
    public final List<String> diagnosticRuns = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Creates the controls and connects them to the engine; later calls do nothing.
     */
    public abstract void initialize();

    public Analytics getAnalytics() {
        return analytics;
    }

    /**
     * The logged-on user's name, "" when nobody is logged on.
     */
    public String getAccountId() {
        String userName = userControl.getUserName();
        return userName != null ? userName : "";
    }

    public void ensureConnected() {
        connection.ensureConnected();
    }

    /**
     * Runs the connection diagnostics, which test the provider's servers; here the run is
     * recorded and logged. onFinished, when given, runs afterwards.
     */
    public void startDiagnostics(String reason, Runnable onFinished, boolean silent, String url) {
        diagnosticRuns.add(reason);
        EventHistory.instance.add(EventHistory.Category.Connectivity, "Diagnostics: " + reason);
        RemoteLog.log("Diagnostics", reason + (url != null ? " <" + url + ">" : "") + (silent ? " (silent)" : ""));
        AppLog.info("DIAGNOSTICS", "Started: " + reason);
        if (onFinished != null) {
            onFinished.run();
        }
    }
}
