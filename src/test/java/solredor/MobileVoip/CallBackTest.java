/*
 * Tests call-back calls and the caller-ID checks made before VoIP calls. In a call-back the chosen
 * caller ID becomes the A side and the dialed number the B side. startCall with the call-back type
 * shows a list of caller IDs; the helpers pick an entry, look up engine call information by
 * reference, and invoke the communication control's update and end callbacks directly. Results are
 * checked through the foreground notification, broadcasts under the P prefix, toasts, the call
 * screen and the call log.
 */
package solredor.MobileVoip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solredor.MobileVoip.AppTestSupport.app;
import static solredor.MobileVoip.AppTestSupport.idle;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl.EndCause;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl.EndLocation;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.comm.control.AppCommunicationControl;
import app.comm.ui.screens.details.CallerIdFragment;
import shared.MobileVoip.CallLogRepository;
import solredor.CallEasy.R;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class CallBackTest {
    /**
     * Prefix for the broadcast actions and their extra keys; for example P + "UPDATE" is the
     * update action and P + "ANR" the A number extra.
     */
    private static final String P = "solredor.MobileVoip.Phone2Phone.";
    /**
     * The toast expected for the four end causes that the table below maps to a general failure.
     */
    private static final String FAILED = "Call failed.\nThe service is unavailable.";

    /**
     * Starts the app, logs on as anna and adds the given caller IDs in order; the list dialog
     * shows them in that same order.
     */
    private static MainActivity loggedOn(String... callerIds) {
        MainActivity activity = AppTestSupport.start(null).get();
        AppTestSupport.logOn("anna");
        for (String id : callerIds) {
            UserAccount.getInstance().AddCallerId(id);
        }
        return activity;
    }

    private static AppCommunicationControl control() {
        return app().communicationControl;
    }

    private static IPhone2PhoneControl.CallInformation call(int reference) {
        // In these tests the first call after start has reference 1, and once it ends the next
        // call reuses 1. The lookup returns null for a reference with no call.
        return Phone2PhoneControl.getInstance().GetInformation(reference);
    }

    private static boolean check() {
        return control().checkCallerIdBeforeCall(R.id.fab_voip_type, "+3212", null);
    }

    private static ShadowAlertDialog dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void click(int button) {
        // Clicks a button on the newest alert dialog and idles, so what the click posted has run
        // before the next assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static void callBack(MainActivity activity, String number) {
        // Starts a call-back with no name and picks the first list entry, which is the first
        // caller ID added when any exist.
        activity.startCall(R.id.fab_call_back_type, number, null);
        dialog().clickOnItem(0);
        idle();
    }

    private static Intent lastBroadcast(String action) {
        // Returns the newest broadcast with the prefixed action: reduce keeps the last match, and
        // get throws if none was sent.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> (P + action).equals(i.getAction())).reduce((a, b) -> b).get();
    }

    @Test
    public void chosenCallerIdStartsCallBackUntilNotificationEndsIt() throws Exception {
        MainActivity activity = loggedOn("+3161234", "+3161999");
        activity.startCall(R.id.fab_call_back_type, "+3212", "Bob");

        // The list ends with a Not listed entry after the caller IDs.
        assertArrayEquals(new CharSequence[]{"+3161234", "+3161999", "Not listed"}, dialog().getItems());
        dialog().clickOnItem(1);
        idle();

        IPhone2PhoneControl.CallInformation info = call(1);
        // Picking entry 1 makes the second caller ID the A side and +3212 the B side of call 1,
        // and the notification shows them joined by a dash.
        assertEquals("+3161999 +3212", info.ASideInfo.Nr + " " + info.BSideInfo.Nr);
        Notification notification = shadowOf(AppTestSupport.callService).getLastForegroundNotification();
        assertEquals("+3161999 - +3212", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        callBack(activity, "+3213");
        // While call 1 is running, a second call-back is refused with a toast and no call 2 is
        // created.
        assertEquals("Calling is blocked right now.", ShadowToast.getTextOfLatestToast());
        assertNull(call(2));
        // The notification's first action ends the call: the call is gone, nothing is in progress,
        // and the foreground notification is removed.
        notification.actions[0].actionIntent.send();
        idle();
        assertNull(call(1));
        assertFalse(control().isCallInProgress());
        assertNull(shadowOf(AppTestSupport.callService).getLastForegroundNotification());
    }

    @Test
    public void notListedFromTelLinkAndEmptyListGiveHintWhoseAddNowOpensCallerIdScreen() {
        ActivityController<MainActivity> controller = AppTestSupport.start(null);
        AppTestSupport.logOn("anna");
        MainActivity activity = controller.get();
        // Storing the call-back type as the preferred call type is what makes the tel: intent
        // below start a call-back.
        activity.getPreferences(0).edit().putInt("iCalltype", R.id.fab_call_back_type).commit();

        // With no caller IDs the list is skipped and a Hint dialog is shown instead.
        activity.startCall(R.id.fab_call_back_type, "+3212", null);
        assertEquals("Hint", dialog().getTitle().toString());

        UserAccount.getInstance().AddCallerId("+3161234");
        // newIntent delivers the tel: link to the running activity through onNewIntent, which
        // starts a call-back to +3212.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+3212")));
        idle();
        assertEquals("+3161234", dialog().getItems()[0].toString());
        // With one caller ID, entry 1 is Not listed; it starts no call and shows the Hint again.
        dialog().clickOnItem(1);
        idle();
        assertNull(call(1));
        assertEquals("Hint", dialog().getTitle().toString());

        // The hint's positive button opens the caller-ID screen in the main pane; tapping its
        // first row makes that number the active caller ID.
        click(AlertDialog.BUTTON_POSITIVE);
        CallerIdFragment fragment = (CallerIdFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        shadowOf((ListView) fragment.getView().findViewById(R.id.list)).performItemClick(0);
        assertEquals("+3161234", UserAccount.getInstance().GetCallerId());
    }

    @Test
    public void callScreenShowsTheCallBackUntilItEnds() {
        ActivityController<MainActivity> controller = AppTestSupport.start(null);
        MainActivity activity = controller.get();
        AppTestSupport.logOn("anna");
        UserAccount.getInstance().AddCallerId("+3161234");
        activity.getPreferences(0).edit().putInt("iCalltype", R.id.fab_call_back_type).commit();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+3212")));
        idle();
        dialog().clickOnItem(0);
        idle();

        // Robolectric only records the intents of started activities, so the call screen is built
        // by hand from the intent that MainActivity started.
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The first child of the detail pane lists each side as "number: state", one side per
        // line.
        TextView sides = (TextView) ((ViewGroup) screen.findViewById(R.id.detail_pane)).getChildAt(0);
        assertEquals("+3161234: Calling\n+3212: Calling", sides.getText().toString());
        IPhone2PhoneControl.CallInformation info = call(1);
        // Changing the B side state and passing the info back through the update callback redraws
        // the text.
        info.BSideInfo.State = IPhone2PhoneControl.SideState.Ringing;
        control().IPhone2PhoneControlCallUpdate(1, info);
        idle();
        assertEquals("+3161234: Calling\n+3212: Ringing", sides.getText().toString());
        // The action button ends the call and finishes the screen.
        screen.findViewById(R.id.action_button).performClick();
        idle();
        assertNull(call(1));
        assertTrue(screen.isFinishing());

        callBack(activity, "+3213");
        screen = Robolectric.buildActivity(CallActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // An end reported for call 2 through the callback also finishes the screen.
        control().IPhone2PhoneControlCallEnd(2, EndCause.Normal, EndLocation.BSide);
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void updateAndEndBroadcastsAndCallLogRow() {
        callBack(loggedOn("+3161234"), "+3212");

        IPhone2PhoneControl.CallInformation info = call(1);
        info.BSideInfo.Charge = new IPhone2PhoneControl.ChargeInfo();
        // The tariff 50000 has to arrive unchanged in the BTARIF long extra; the default of -1
        // makes a missing extra fail the check.
        info.BSideInfo.Charge.Tariff = 50000;
        control().IPhone2PhoneControlCallUpdate(1, info);
        Intent update = lastBroadcast("UPDATE");
        assertEquals("+3161234", update.getStringExtra(P + "ANR"));
        assertEquals("+3212", update.getStringExtra(P + "BNR"));
        assertEquals(50000, update.getLongExtra(P + "BTARIF", -1));

        // Busy and Server arrive as ints 2 and 3 in the end broadcast, a busy toast is shown, and
        // the call log row holds the B number with type 2.
        control().IPhone2PhoneControlCallEnd(1, EndCause.Busy, EndLocation.Server);
        Intent end = lastBroadcast("END");
        assertEquals(2, end.getIntExtra(P + "ENDCAUSE", -1));
        assertEquals(3, end.getIntExtra(P + "ENDLOCATION", -1));
        assertEquals("Call ended\nThe number is busy.", ShadowToast.getTextOfLatestToast());
        CallLogRepository.Entry row = app().callLogRepository.getAll().get(0);
        assertEquals("+3212 2", row.number + " " + row.type);
    }

    @Test
    public void endCauseMessagesAndLowBalance() {
        MainActivity activity = loggedOn("+3161234");
        String[][] table = {{"Normal", "Call ended\nCall ended."}, {"NoAnswer", "Call ended\nNo answer."}, {"Unknown", FAILED},
                {"SystemFailure", FAILED}, {"ExternalProtocolCause", FAILED}, {"NotFound", FAILED},
                {"InvalidNumber", "Call failed.\nThe number is invalid."}, {"ServiceNotAllowdForThisLabel", "Call failed.\nThis service is not allowed."}};
        // Each row starts a fresh call-back, which gets reference 1 again because the previous one
        // ended, ends it with the row's cause and checks the toast; the cause name serves as the
        // assertion message.
        for (String[] row : table) {
            callBack(activity, "+3212");
            control().IPhone2PhoneControlCallEnd(1, EndCause.valueOf(row[0]), EndLocation.Server);
            assertEquals(row[0], row[1], ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        // BalanceTooLow shows no toast and opens the Buy credit dialog instead; clearing the
        // toasts first is what gives the null check meaning.
        control().IPhone2PhoneControlCallEnd(1, EndCause.BalanceTooLow, EndLocation.Server);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Buy credit", dialog().getTitle().toString());
    }

    @Test
    public void callBackNeedsTwoDifferentNumbers() {
        MainActivity activity = loggedOn("+3212");
        // Calling the caller ID's own number, and then an empty number, both leave no call in
        // progress.
        callBack(activity, "+3212");
        callBack(activity, "");
        assertFalse(control().isCallInProgress());
    }

    @Test
    public void voipCallWithoutCallerIdWarnsOnceAndLaterStartsTheCall() {
        // With no caller ID, a VoIP call first shows a warning and starts nothing; dismissing it
        // with the negative button places the call to +3212 as call 1.
        loggedOn().startCall(R.id.fab_voip_type, "+3212", null);
        assertEquals("Add a caller ID to show your number when you call.", dialog().getMessage().toString());
        assertEquals(0, CallControl.getInstance().GetActiveCallCount());

        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("+3212", CallControl.getInstance().GetNumber(1));
    }

    @Test
    public void callerIdCheckRules() {
        MainActivity activity = AppTestSupport.start(null).get();
        UserAccount.getInstance().SetServiceAllowed("CallAnonymous", false);
        AppTestSupport.logOn("anna");
        UserAccount.getInstance().SetCallerId("+3161234");
        // With anonymous calls disallowed, check returns false when a caller ID is set, and false
        // with no caller ID under the Callmi type. Under Standard with no caller ID it returns
        // true and shows the anonymous-call warning, and a second check also returns true. The
        // warning's positive button opens the caller-ID screen.
        assertFalse(check());
        UserAccount.getInstance().SetCallerId("");
        app().configStorage.putString("ApplicationType", "Callmi");
        assertFalse(check());

        app().configStorage.putString("ApplicationType", "Standard");
        assertTrue(check());
        assertEquals("You have no caller ID. Your call will be anonymous.", dialog().getMessage().toString());
        assertTrue(check());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof CallerIdFragment);
    }
}
