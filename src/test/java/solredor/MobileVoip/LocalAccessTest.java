/*
 * Robolectric tests that drive the local access flow: a tel link opening the wizard, requests made
 * through the communication control, the toast or dialog shown for each error result, and an OK
 * result that dials and writes a call log row. Each test starts MainActivity through
 * AppTestSupport. It then sets the outcome through the shadow TelephonyManager (SIM country,
 * operator, call state), log-on and granted permissions before calling into the shared
 * LocalAccess, UserAccount and control objects. Call state changes come last, because they are how
 * the app sees a dialed call end.
 */
package solredor.MobileVoip;

import static JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess.ELocalAccessResult.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solredor.MobileVoip.AppTestSupport.*;
import static solredor.MobileVoip.MiscUi.*;

import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess.ELocalAccessResult;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import androidx.fragment.app.Fragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import app.comm.control.AppCommunicationControl;
import app.comm.ui.screens.details.LocalAccessWizardFragment;
import shared.MobileVoip.CallLogRepository;
import shared.MobileVoip.EventHistory;
import solredor.CallEasy.R;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LocalAccessTest {

    /**
     * Returns the Robolectric shadow of the app's TelephonyManager, so tests can set SIM and
     * network values and push the call state changes the app listens to.
     */
    private static ShadowTelephonyManager phone() {
        return shadowOf(app().getSystemService(TelephonyManager.class));
    }

    private static AppCommunicationControl control() {
        return app().communicationControl;
    }

    /**
     * Registers an outside activity for ACTION_CALL on the tel scheme, so a dial intent has an
     * activity to resolve to.
     */
    private static void dialerPresent() {
        MiscUi.handler(Intent.ACTION_CALL, "tel");
    }

    @Test
    public void telLinkShowsWizardThenRequests() {
        ActivityController<MainActivity> controller = start(null);
        MainActivity activity = controller.get();
        logOn("anna@ex.com");
        phone().setSimCountryIso("nl");
        phone().setNetworkOperator("20408");
        // With the local access type stored under "iCalltype", the tel link below is expected to
        // open the local access wizard instead of calling.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("iCalltype", R.id.fab_local_access_type).commit();

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+3212")));
        idle();
        Fragment wizard = activity.getSupportFragmentManager().findFragmentById(R.id.main_pane);
        assertTrue(wizard instanceof LocalAccessWizardFragment);
        assertEquals("+3212", wizard.getArguments().getString("phonenumber"));
        // Opening the wizard requests nothing yet: the country code stays -1 until the action
        // button is clicked.
        assertEquals(-1, LocalAccess.getInstance().GetCallIsoCountryCode());

        wizard.getView().findViewById(R.id.action_button).performClick();
        idle();
        // Confirming stores the number as the active local access number and takes the country
        // code 31 from the telephony values set above.
        assertEquals("+3212", activity.getPreferences(Context.MODE_PRIVATE).getString("ActiveLocalAccessNumber", null));
        assertEquals(31, LocalAccess.getInstance().GetCallIsoCountryCode());
        assertTrue(EventHistory.instance.getEvents().contains("User: LocalAccess to +3212 (20408)"));
        assertTrue(LocalAccess.getInstance().IsRequestPending(1));
    }

    @Test
    public void requestResultsAndErrorToasts() {
        start(null);
        // No SIM country is set yet, so this request fails and only a toast reports it; after "be"
        // is set, the next request is confirmed in a dialog message.
        control().requestLocalAccess("+3212");
        assertEquals("Local access call failed.", ShadowToast.getTextOfLatestToast());
        phone().setSimCountryIso("be");
        control().requestLocalAccess("12-34");
        assertEquals("Calling 12-34 via local access.", message());

        control().requestLocalAccess("+3212");
        control().requestLocalAccess("+3213");
        // The test expects that after these two requests reference 1 is no longer pending and
        // reference 2 is.
        assertTrue(!LocalAccess.getInstance().IsRequestPending(1) && LocalAccess.getInstance().IsRequestPending(2));

        // Pairs each error result with its exact toast text; the rows are Object arrays, so the
        // loop casts the first cell back to the enum.
        Object[][] table = {
                {ServiceNotAllowdForThisLabel, "This service is not available."},
                {AllGeoNumbersInUseForThisSource, "All local access numbers are in use. Please try again later."},
                {QueryServerTimeout, "A failure occurred. Please try again."},
                {ConditionRed, "Local access is blocked."},
                {DestinationNotSupported, "This destination is not supported for local access."},
                {GeoNumberNotRecognized, "The number is invalid."},
                {NoGeoNumberForThisArea, "No local access number is available."},
        };
        for (Object[] row : table) {
            control().ILocalAccessResultError(1, (ELocalAccessResult) row[0], "");
            assertEquals(row[1], ShadowToast.getTextOfLatestToast());
        }
        // The SIM country is cleared here, so the expected 33 can only come from the SIM operator
        // set next.
        phone().setSimCountryIso("");
        phone().setSimOperator("20801");
        control().requestLocalAccess("+3214");
        assertEquals(33, LocalAccess.getInstance().GetCallIsoCountryCode());
        logOn("anna@ex.com");
        // Clears earlier toasts so the null check sees only what LowBalance shows; when logged on,
        // LowBalance opens a "Buy credit" dialog instead of a toast.
        ShadowToast.reset();
        control().ILocalAccessResultError(1, LowBalance, "");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Buy credit", title());
    }

    @Test
    public void resultOkDialsAndReportsCallEnd() {
        MainActivity activity = start(null).get();
        dialerPresent();
        logOn("anna@ex.com");
        phone().setSimCountryIso("be");
        LocalAccess.getInstance().SetWizardCompleted();
        activity.startCall(R.id.fab_local_access_type, "+3212", "Bob");

        // CALL_PHONE is not granted yet, so the first OK result asks for it with request code 7
        // instead of dialing.
        control().ILocalAccessResultOk(1, "+3120");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        shadowOf(app()).getNextStartedActivity(); // the permission screen

        // Once granted, the same OK result dials the returned access number "+3120", not the
        // destination.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        control().ILocalAccessResultOk(1, "+3120");
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+3120", call.getDataString());
        // Off hook then idle ends the call; the log row holds type 2 with the original destination
        // and name, not the access number.
        phone().setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
        CallLogRepository.Entry row = app().callLogRepository.getAll().get(0);
        assertEquals(Arrays.asList(2, "+3212", "Bob"), Arrays.asList(row.type, row.number, row.name));
    }

    @Test
    public void autoVerificationAsksCodeWhenIdle() {
        start(null);
        dialerPresent();
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);

        // The verification number is dialed at once, but the code is asked for only when the phone
        // returns to idle, and this call writes no call log row.
        control().startAutoVerificationCall("+3199");
        assertEquals("tel:+3199", shadowOf(app()).getNextStartedActivity().getDataString());
        assertNull(UserAccount.getInstance().GetLastVerificationRequest());
        phone().setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals("+3199", UserAccount.getInstance().GetLastVerificationRequest());
        assertTrue(app().callLogRepository.getAll().isEmpty());
    }
}
