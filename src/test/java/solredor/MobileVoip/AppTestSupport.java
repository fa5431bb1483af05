/*
 * Shared setup for the UI tests. start clears the engine interface singletons, Billing and the
 * static activity tracking so that nothing carries over from an earlier test. It then creates a
 * CallService and registers that service's binder for the application's bindService, builds
 * MainActivity and idles the main looper. Tests call start first and then logOn or idle; app and
 * callService read the state that start leaves behind.
 */
package solredor.MobileVoip;

import static org.robolectric.Shadows.shadowOf;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.Vtp.VtpProxies;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import billing.Billing;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.services.CallService;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

/**
 * Starts the app as the launcher does, on a clean engine stand-in, with the call service bound.
 */
public final class AppTestSupport {
    /**
     * Replaced on each start call; the tests read this service's foreground notification.
     */
    public static CallService callService;

    private AppTestSupport() {
    }

    /**
     * Starts MainActivity with the intent (null: the launcher's) and runs what it posted.
     */
    public static ActivityController<MainActivity> start(Intent intent) {
        // These resets come before the application or activity is touched, so leftover calls,
        // accounts, messages or purchases from an earlier test in the same run cannot show up in
        // this one.
        CallControl.reset();
        ErrorServerInfo.reset();
        LocalAccess.reset();
        P2P.reset();
        Phone2PhoneControl.reset();
        Sms.reset();
        UserAccount.reset();
        VtpProxies.reset();
        Billing.reset();
        // Static fields live across tests in a run, so the current and previous activity, the
        // call-active flag and the call screen instance are cleared here too.
        BaseActivity.current = null;
        BaseActivity.previous = null;
        BaseActivity.setCallActive(false);
        CallActivity.instance = null;

        MobileVoipApplication app = (MobileVoipApplication) RuntimeEnvironment.getApplication();
        callService = Robolectric.buildService(CallService.class).create().get();
        // Registers the service's own binder from onBind(null) for the CallService component, so
        // that when the app binds to CallService it is connected to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallService.class), callService.onBind(null));

        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
        }
        // The intent is always aimed at MainActivity in the application's package; a caller's
        // intent is changed in place.
        intent.setClassName(app, MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static MobileVoipApplication app() {
        // Reads the static application instance and casts it; the cast fails if the running
        // application is of another class.
        return (MobileVoipApplication) MobileApplication.instance;
    }

    /**
     * Delivers the broadcasts sent and runs what the main thread has due.
     */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static void logOn(String userName) {
        // Every test account logs on with the same password; idling then runs what the logon
        // posted.
        app().userControl.logon(userName, "secret");
        idle();
    }
}
