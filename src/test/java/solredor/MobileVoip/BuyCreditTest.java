/*
 * Checks buying credit through the app's user control and the Billing singleton. purchases reads
 * what Billing has recorded, and the dialog helpers read the newest dialog. update stores a state
 * and message on the request and then sends the buy-credit update broadcast. The tests cover the
 * website route when billing is unsupported, retrying after a failure or error, busy states that
 * show nothing, a completed payment, and the low-balance offer.
 */
package solredor.MobileVoip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solredor.MobileVoip.AppTestSupport.*;
import static solredor.MobileVoip.MiscUi.*;

import android.app.AlertDialog;
import android.content.Intent;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import app.comm.control.IAppCommunication.BuyCreditRequest;
import app.comm.control.IAppCommunication.BuyCreditRequest.State;
import billing.Billing;
import solredor.CallEasy.R;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class BuyCreditTest {

    private static BuyCreditRequest request() {
        return app().userControl.getBuyCreditRequest();
    }

    private static List<String> purchases() {
        return Billing.getInstance().getPurchases();
    }

    private static void update(State state, String message) {
        // The request is set before the broadcast goes out, so whatever handles the broadcast sees
        // the new state and message.
        request().set(state, message, false);
        MiscUi.send(new Intent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE"));
    }

    @Test
    public void websiteOrBuyWithoutLabel() {
        MainActivity activity = start(null).get();
        logOn("anna@ex.com");
        Billing.getInstance().setSupportedForTest(false);
        MiscUi.handler(Intent.ACTION_VIEW, "https");

        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_credit));
        idle();
        assertEquals("https://www.provider-two.example/buycredit?label=anna", shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(purchases().isEmpty());

        // After logout the same request goes to billing instead: one credit purchase is recorded
        // and it ends in a Failure dialog.
        app().userControl.logout();
        app().userControl.openBuyCredit();
        idle();
        assertEquals(Arrays.asList("credit"), purchases());
        assertEquals("Failure", title());
    }

    @Test
    public void failureAndErrorRetry() {
        start(null);
        logOn("anna@ex.com");

        app().userControl.openBuyCredit();
        idle();
        assertEquals("Failure", title());
        assertEquals("Payment not completed Buy credit", message());
        // Confirming the failure dialog retries: a second purchase is recorded and a second dialog
        // is shown.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, purchases().size());
        assertEquals(2, ShadowDialog.getShownDialogs().size());

        // An Error update shows the server's text followed by Buy credit, and its positive button
        // retries a third time.
        update(State.Error, "Server down");
        assertEquals("Error", title());
        assertEquals("Server down Buy credit", message());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, purchases().size());
    }

    @Test
    public void busyWaitPaidNotifies() {
        start(null);
        // Running, Waiting and Finished are only stored on the request; none of them opens a
        // dialog.
        for (State state : new State[] {State.Running, State.Waiting, State.Finished}) {
            update(state, "busy");
            assertEquals(state, request().getState());
        }
        assertNull(dialog());

        // Once billing reports paid, buyCredit shows exactly one Notification dialog and returns
        // the request to Idle.
        Billing.getInstance().setPaidForTest(true);
        app().userControl.buyCredit();
        idle();
        assertEquals("Notification", title());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(State.Idle, request().getState());
    }

    @Test
    public void lowBalanceOffersCredit() {
        start(null);
        // When logged off, the low-balance check declines and shows nothing. When logged on it
        // offers Buy credit, and turning off the feature_buy_credit flag makes it decline again.
        assertFalse(app().userControl.handleLowBalance());
        assertNull(dialog());

        logOn("anna@ex.com");
        assertTrue(app().userControl.handleLowBalance());
        assertEquals("Buy credit", title());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("credit"), purchases());
        app().configStorage.putBoolean("feature_buy_credit", false);
        assertFalse(app().userControl.handleLowBalance());
    }
}
