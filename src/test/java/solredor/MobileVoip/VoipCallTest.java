/*
 * Runs calls through the app's AppCommunicationControl under Robolectric, with the CallControl
 * singleton as the engine. Tests dial from MainActivity, then invoke the engine callbacks
 * (Ringing, Connected, Charge, End, TotalCharge) on the control directly. They check state
 * broadcasts, the call service's foreground notification, toasts, tones, the call log, the UDP
 * disruption notification and the reaction to GSM call states. The tests treat accepted calls as
 * numbered 1, 2, 3 in dialing order within a test, with a refused dial taking no number, and they
 * name calls by those references.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solredor.MobileVoip.AppTestSupport.app;
import static solredor.MobileVoip.AppTestSupport.idle;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import com.google.common.collect.Iterables;

import app.comm.control.AppCommunicationControl;
import app.comm.control.CallState;
import app.comm.util.BackgroundTaskGate;
import shared.MobileVoip.CallLogRepository;
import solredor.CallEasy.R;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {
    /**
     * Prefix of broadcast extra names, as in V + "CURRENT_CALLSTATE".
     */
    private static final String V = "solredor.MobileVoip.Value.";

    private static CallControl engine() {
        return CallControl.getInstance();
    }

    private static AppCommunicationControl control() {
        return app().communicationControl;
    }

    /**
     * Unblocks the background-task gate before starting, so the tests' isBlocked checks see only
     * what the call itself does; then logs on and sets a caller ID.
     */
    private static MainActivity logOn() {
        BackgroundTaskGate.getInstance().unblock();
        MainActivity activity = AppTestSupport.start(null).get();
        AppTestSupport.logOn("anna");
        UserAccount.getInstance().SetCallerId("+3161234");
        return activity;
    }

    /**
     * idle() runs the main looper, so work that startCall queued there has run before the caller
     * asserts.
     */
    private static MainActivity dial(MainActivity activity, String number, String name) {
        activity.startCall(R.id.fab_voip_type, number, name);
        idle();
        return activity;
    }

    /**
     * Copies the broadcasts Robolectric recorded for the app and keeps those with exactly this
     * action, in the order they were sent.
     */
    private static List<Intent> sent(String action) {
        return new ArrayList<>(shadowOf(app()).getBroadcastIntents()).stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    private static List<Boolean> flags(String action, String extra) {
        return sent(action).stream().map(i -> i.getBooleanExtra(extra, false)).collect(Collectors.toList());
    }

    /**
     * Call state of the newest CURRENT_CALLSTATE broadcast, or -1 if it lacks the extra;
     * Iterables.getLast throws when no such broadcast was sent. Tests read 1 after dialing, 2
     * after Ringing and 3 after Connected.
     */
    private static int lastState() {
        return Iterables.getLast(sent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE")).getIntExtra(V + "CURRENT_CALLSTATE", -1);
    }

    private static Notification notification() {
        return shadowOf(AppTestSupport.callService).getLastForegroundNotification();
    }

    /**
     * The notification posted with id 3, or null when it is absent or cancelled; the UDP monitor
     * test waits on both cases.
     */
    private static Notification disruption() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(3);
    }

    private static int lastTone() {
        return Iterables.getLast(ShadowToneGenerator.getPlayedTones()).type();
    }

    /**
     * Polls the condition and fails once 5000 ms have passed. Between polls it sleeps 5 ms and
     * runs the main looper, so work posted from other threads can land.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); idle()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    @Test
    public void startCallDialsAndTheNotificationEndsIt() throws Exception {
        // The notification shows the number while the call lasts, and its first action ends the
        // call: the state becomes Idle, the engine call is gone, the gate is unblocked and the
        // notification is removed.
        MainActivity activity = dial(logOn(), "+3212", null);
        assertEquals("+3212", engine().GetNumber(1));
        assertEquals(1, lastState());
        assertEquals("+3212", notification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(BackgroundTaskGate.getInstance().isBlocked());

        notification().actions[0].actionIntent.send();
        idle();
        assertEquals(CallState.Idle, control().getCallState());
        assertFalse(engine().IsCallActive(1) || BackgroundTaskGate.getInstance().isBlocked());
        assertNull(notification());

        // The far end hangs up; a refused call opens no call screen; the next call starts.
        dial(activity, "+3213", null);
        // End cause 1 from the engine, with reference 2 for the second call.
        control().End(2, 1, "");
        idle();
        assertNull(notification());
        control().setCallBlocked(true);
        // Cleared so the null read below reflects only the blocked dial.
        shadowOf(activity).clearNextStartedActivities();
        dial(activity, "+3214", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        control().setCallBlocked(false);
        // The blocked dial took no reference, so this call is reference 3, and the number reaches
        // the engine with its dashes unchanged.
        dial(activity, "+32-2-123-45-67", null);
        assertEquals("+32-2-123-45-67", engine().GetNumber(3));
        assertEquals(CallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startCallRefusals() {
        // Each refusal shows a toast: a second call while one is active, a call while calling is
        // blocked, and a call when CallVoip is not allowed. The last also leaves no engine call,
        // because stopCall ended the first one.
        MainActivity activity = dial(logOn(), "+3212", null);
        dial(activity, "+3299", null);
        assertEquals("A call is already in progress.", ShadowToast.getTextOfLatestToast());
        control().stopCall();
        control().setCallBlocked(true);
        dial(activity, "+3299", null);
        assertEquals("Calling is blocked right now.", ShadowToast.getTextOfLatestToast());
        control().setCallBlocked(false);
        UserAccount.getInstance().SetServiceAllowed("CallVoip", false);
        dial(activity, "+3299", null);
        assertEquals(0, engine().GetActiveCallCount());
        assertEquals("This service is not allowed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringingConnectedAndChargeInTheAccountCurrency() {
        dial(logOn(), "+3212", null);
        control().Ringing(1);
        assertEquals(2, lastState());
        control().Connected(1);
        assertEquals(3, lastState());
        // Once connected, the notification's when is the call start time and it shows a
        // chronometer.
        assertEquals(control().getCallStartTime().getTime(), notification().when);
        assertTrue(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

        // Amounts are millionths shown with three decimals: setup 50000 gives "0.050" and tariff
        // 1500000 per 60 gives "1.500/min", here with the euro sign. formatCharge keeps more
        // decimals when needed, so 1234567891 gives "1234.567891".
        control().Charge(1, 50000, 1500000, 60);
        Intent charge = sent("finerae.MobileVoip.BroadcastId.CHARGE").get(0);
        assertEquals("\u20ac 1.500/min \u20ac 0.050", charge.getStringExtra(V + "CHARGE") + " " + charge.getStringExtra(V + "SETUP_CHARGE"));
        // The symbol follows the account currency: an unknown code gives none, hence " 0.000". The
        // same instance then picks up "gbp" regardless of case, but keeps £ after the switch to
        // USD, while a new instance gives $.
        UserAccount.getInstance().SetCurrency("XYZ");
        AppCommunicationControl other = new AppCommunicationControl(app(), "");
        assertEquals(" 0.000", other.formatSetupCharge(0));
        UserAccount.getInstance().SetCurrency("gbp");
        assertEquals("\u00a3 1234.567891/min", other.formatCharge(1234567891L, 60));
        UserAccount.getInstance().SetCurrency("USD");
        assertEquals("\u00a3 0.010", other.formatSetupCharge(10000));
        assertEquals("$ 0.010", new AppCommunicationControl(app(), "").formatSetupCharge(10000));
    }

    @Test
    public void endCauses() {
        AppTestSupport.start(null);
        // Server texts replace the defaults: "The number is busy." becomes "Busy" for cause 2, and
        // "Call failed." becomes the "Failed" header on every toast.
        ErrorServerInfo.getInstance().SetServerText("The number is busy.", "Busy");
        ErrorServerInfo.getInstance().SetServerText("Call failed.", "Failed");
        String off = "The service is unavailable.";
        // Pairs of end cause and toast detail, where null means no toast. Cause 7 comes last and
        // is checked while logged off; logged on, it gives a Buy credit dialog and no toast
        // instead.
        Object[][] causes = {{1, null}, {2, "Busy"}, {3, "No answer."}, {4, off}, {5, off}, {6, null},
                {9, "The number is invalid."}, {10, off}, {11, "Not authorized."},
                {12, "Not enough credit."}, {13, "An error occurred."}, {16, off}, {17, off}, {7, "Buy credit"}};
        for (Object[] cause : causes) {
            // Counting first lets a cause that shows no toast read null instead of the previous
            // toast text.
            int toasts = ShadowToast.shownToastCount();
            control().End(1, (Integer) cause[0], "t" + cause[0]);
            // Cause 2 plays the busy tone; every other cause plays the prompt tone.
            assertEquals(cause[0] + "", cause[0].equals(2) ? ToneGenerator.TONE_SUP_BUSY : ToneGenerator.TONE_PROP_PROMPT, lastTone());
            String shown = ShadowToast.shownToastCount() == toasts ? null : ShadowToast.getTextOfLatestToast();
            assertEquals(cause[1] == null ? null : "Failed\n" + cause[1], shown);
        }
        List<String> events = app().getAnalytics().getEvents();
        assertTrue(events.contains("ActiveCall|EndCause: Busy (2)|TotalClicks|1"));
        assertTrue(events.contains("ActiveCall|EndCause: SystemFailure (4)|Device: " + Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL + "|1"));
        // Diagnostics run only for causes 4, 5, 16 and 17, and only the label for 16 carries its
        // info text "<t16>".
        assertEquals(Arrays.asList("EndCause: SystemFailure (4)", "EndCause: ExternalProtocolCause (5)", "EndCause: Timeout (16) <t16>",
                "EndCause: NetworkFailure (17)"), app().diagnosticRuns);

        AppTestSupport.logOn("anna");
        int toasts = ShadowToast.shownToastCount();
        control().End(1, 7, "");
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("Buy credit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void totalChargeOrWaitForChargeWritesTheCallLog() throws Exception {
        MainActivity activity = dial(logOn(), "+3212", "Bob");
        control().Connected(1);
        long start = control().getCallStartTime().getTime();
        // End, on the engine's thread, waits for CLock; TotalCharge comes in between.
        CLock.getInstance().myLock();
        Thread engine = new Thread(() -> control().End(1, 1, ""));
        engine.start();
        // ReentrantLock.lock parks the blocked thread, which Thread.getState reports as WAITING.
        // Waiting for that state ensures TotalCharge really arrives before End proceeds.
        await(() -> engine.getState() == Thread.State.WAITING);
        control().TotalCharge(1, true, 2500000, 61000);
        CLock.getInstance().myUnlock();
        engine.join();
        List<CallLogRepository.Entry> log = app().callLogRepository.getAll();
        CallLogRepository.Entry row = log.get(0);
        // One row with the number, the name, the connect time as date, and the total charge and
        // duration from TotalCharge.
        assertEquals(Arrays.asList(1, "+3212", "Bob", start, 2500000L, 61000L), Arrays.asList(log.size(), row.number, row.name, row.date.getTime(), row.charge, row.duration));

        control().stopCall();
        dial(activity, "+3213", null);
        control().End(2, 3, "");
        // Here End comes first. An invalid total followed by a valid one leaves the new row, now
        // first in getAll, with no name, charge or duration, so the later valid total is not
        // written.
        control().TotalCharge(2, false, 0, 0);
        control().TotalCharge(2, true, 100, 1000);
        log = app().callLogRepository.getAll();
        row = log.get(0);
        assertEquals(Arrays.asList(2, "+3213", null, null), Arrays.asList(log.size(), row.number, row.charge, row.duration));
    }

    @Test
    public void dtmfAudioDeviceStoppedAndAbortAllCalls() {
        MainActivity activity = dial(logOn(), "+3212", null);
        // The digits are passed to the engine for the active call, reference 1.
        control().sendDtmf("12#");
        assertEquals("12#", engine().GetSentDtmf(1));
        // A stopped audio device ends the call, as abortAllCalls does for the next one.
        control().onAudioDeviceStopped("mic");
        assertEquals(CallState.Idle, control().getCallState());
        assertFalse(engine().IsCallActive(1));

        dial(activity, "+3213", null);
        control().abortAllCalls();
        assertEquals(CallState.Idle, control().getCallState());
        assertFalse(engine().IsCallActive(2));
    }

    @Test
    public void udpMonitorReportsDisruptionsDuringACall() throws Exception {
        MainActivity activity = logOn();
        // The monitor's arguments change between calls. With the first pair, a disruption
        // notification appears during the call and later goes away by itself. With the second, a
        // call stopped at once posts none within 400 ms. With the third, stopCall removes a
        // notification that is showing.
        control().startUdpMonitor(30, 300);
        dial(activity, "+3212", null);
        await(() -> disruption() != null);
        assertEquals("The call's connection is disrupted.", disruption().extras.getString(Notification.EXTRA_TEXT));
        await(() -> disruption() == null);
        control().stopCall();
        control().startUdpMonitor(200, 60);
        control().startCall("+3213", null, activity);
        control().stopCall();
        for (long end = System.currentTimeMillis() + 400; System.currentTimeMillis() < end; Thread.sleep(5)) {
            assertNull(disruption());
        }
        control().startUdpMonitor(30, 10000);
        dial(activity, "+3214", null);
        await(() -> disruption() != null);
        control().stopCall();
        assertNull(disruption());
    }

    @Test
    public void gsmCallOffHookEndsTheVoipCall() {
        dial(logOn(), "+3212", null);
        TelephonyManager telephony = app().getSystemService(TelephonyManager.class);
        // Counted first so that only the PHONE_BUSY broadcasts from the state changes below are
        // compared.
        int before = sent(V + "PHONE_BUSY").size();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(CallState.Idle, control().getCallState());
        assertFalse(engine().IsCallActive(1));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        List<Boolean> busy = flags(V + "PHONE_BUSY", V + "PHONE_BUSY");
        // One broadcast per state change: ringing and off-hook report busy, idle reports not busy.
        // Going off-hook also ended the VoIP call.
        assertEquals(Arrays.asList(true, true, false), busy.subList(before, busy.size()));
    }
}
