/*
 * Robolectric tests of MainActivity's shell: the navigation drawer header and menu, the action bar
 * items, detail fragments and back handling, and how tel links are handled depending on log-on
 * state. Tests start the activity through AppTestSupport and change user state through UserAccount
 * or the control objects. Each change is followed by an idle of the main looper, because
 * broadcasts and fragment transactions only take effect once it runs. Drawer state is checked only
 * after settle, because the drawer animation does not advance by itself under Robolectric.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.comm.ui.fragments.main.FooterFragment;
import app.comm.ui.screens.details.NotificationsFragment;
import app.comm.ui.screens.tabs.DialerFragment;
import solredor.CallEasy.R;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import solredor.MobileVoip.ui.fragments.details.VerifiedNumberFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The drawer header is the first header view of the NavigationView; the name, label, version
     * and balance texts are all looked up inside it.
     */
    private static View header(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    private static TextView headerText(MainActivity activity, int id) {
        return header(activity).findViewById(id);
    }

    private static Menu drawerMenu(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Calls the activity's item handler directly with the menu item, as a tap would, then idles so
     * any fragment transaction it starts has run before the test checks.
     */
    private static void select(MainActivity activity, int itemId) {
        activity.onNavigationItemSelected(drawerMenu(activity).findItem(itemId));
        AppTestSupport.idle();
    }

    /**
     * Lets the drawer's animation run to its end; it moves when the window draws.
     */
    private static void settle(MainActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Ten steps of 100 ms each run one second of main looper time, and computeScroll moves the
        // drawer forward as a draw pass would.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /**
     * Builds an ACTION_VIEW intent for a URI; tests use it for tel links, including
     * percent-encoded ones.
     */
    private static Intent tel(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void startShowsDrawerHeaderAndItems() {
        // Logged off: the header shows "Not logged on" and the version, login is offered, and
        // logout and credit are hidden.
        MainActivity activity = AppTestSupport.start(null).get();

        assertNotNull(AppTestSupport.app().communicationControl);
        assertEquals("CallEasy", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Not logged on", headerText(activity, R.id.name).getText().toString());
        assertEquals("v1.0", headerText(activity, R.id.version).getText().toString());
        Menu menu = drawerMenu(activity);
        assertTrue(menu.findItem(R.id.nav_login).isVisible());
        assertFalse(menu.findItem(R.id.nav_logout).isVisible());
        assertFalse(menu.findItem(R.id.nav_credit).isVisible());
        assertTrue(menu.findItem(R.id.nav_home).isVisible());
    }

    @Test
    public void loggingOnInTheLoginScreenUpdatesDrawerAndActionBar() {
        ActivityController<MainActivity> controller = AppTestSupport.start(null);
        MainActivity activity = controller.get();
        select(activity, R.id.nav_login);
        View login = activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()).getView();

        // With both fields empty, the login button only asks for user name and password.
        login.findViewById(R.id.login_button).performClick();
        assertEquals("Enter your user name and password", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.login_username)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        AppTestSupport.idle();

        // After log-on, the header shows the full user name, the label "anna", and a zero balance
        // in the low-balance color.
        assertEquals("anna@example.com", headerText(activity, R.id.name).getText().toString());
        assertEquals("anna", headerText(activity, R.id.label).getText().toString());
        assertEquals("EUR 0.00", headerText(activity, R.id.balance).getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.BalanceLow), headerText(activity, R.id.balance).getCurrentTextColor());
        assertTrue(drawerMenu(activity).findItem(R.id.nav_logout).isVisible());
        assertFalse(drawerMenu(activity).findItem(R.id.nav_login).isVisible());
        // The login fragment is removed once logged on, and the action bar shows the balance in
        // place of the login word.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()));
        assertEquals("CallEasy", activity.getSupportActionBar().getTitle().toString());
        assertEquals("EUR 0.00", ((TextView) activity.findViewById(R.id.actionbar_balance)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.actionbar_login_word).getVisibility());

        // A recreated activity must show the same logged-on header and menu, so this state does
        // not depend on the old activity instance.
        controller.recreate();
        AppTestSupport.idle();
        assertEquals("anna@example.com", headerText(controller.get(), R.id.name).getText().toString());
        assertTrue(drawerMenu(controller.get()).findItem(R.id.nav_logout).isVisible());
        assertFalse(drawerMenu(controller.get()).findItem(R.id.nav_login).isVisible());

        // After logout, a new instance shows the logged-off header and hides the credit item
        // again.
        AppTestSupport.app().userControl.logout();
        AppTestSupport.idle();
        controller.recreate();
        AppTestSupport.idle();
        assertEquals("Not logged on", headerText(controller.get(), R.id.name).getText().toString());
        assertFalse(drawerMenu(controller.get()).findItem(R.id.nav_credit).isVisible());
    }

    @Test
    public void balanceBroadcastsSetTheDrawerBalance() {
        MainActivity activity = AppTestSupport.start(null).get();
        AppTestSupport.logOn("anna@example.com");

        // A balance of 12500000 shows as "EUR 12.50", so the stored value is in millionths:
        // 12500000 / 1000000 = 12.50; at this amount the normal Balance color is used.
        UserAccount.getInstance().SetBalance(12500000L);
        AppTestSupport.idle();
        TextView balance = headerText(activity, R.id.balance);
        assertEquals("EUR 12.50", balance.getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.Balance), balance.getCurrentTextColor());

        Intent oneCharacter = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER");
        oneCharacter.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        oneCharacter.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", "5");
        // The feature flag is set before the broadcast is sent, so the receiver reads the new
        // value; with it off and a one-character value, the balance is emptied and hidden.
        AppTestSupport.app().configStorage.putBoolean("feature_show_balance", false);
        activity.sendBroadcast(oneCharacter);
        AppTestSupport.idle();
        assertEquals("", balance.getText().toString());
        assertEquals(View.GONE, balance.getVisibility());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndCloseTheDrawer() {
        MainActivity activity = AppTestSupport.start(null).get();
        AppTestSupport.logOn("anna@example.com");
        // One notibox message should give the notifications item a count of "1" and the list one
        // row.
        UserAccount.getInstance().AddNotiboxMessage(new NotiboxMessage(1L, 7, "Welcome", 2L, 0, "Hello"));
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);

        // The drawer opens without animation; settle then runs the close animation that the menu
        // selection starts.
        drawer.openDrawer(GravityCompat.START, false);
        select(activity, R.id.nav_notifications);
        settle(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(NotificationsFragment.class.getName(), activity.getCurrentFragmentName());
        assertEquals("1", ((TextView) drawerMenu(activity).findItem(R.id.nav_notifications).getActionView()).getText().toString());
        View list = activity.getSupportFragmentManager().findFragmentById(R.id.main_pane).getView();
        assertEquals(1, ((android.widget.ListView) list.findViewById(R.id.list)).getCount());
        assertEquals("Notifications", activity.getSupportActionBar().getTitle().toString());

        select(activity, R.id.nav_home);
        // Home clears the current detail fragment, leaving an empty name, and restores the app
        // title.
        assertEquals("", activity.getCurrentFragmentName());
        assertEquals("CallEasy", activity.getSupportActionBar().getTitle().toString());

        select(activity, R.id.nav_privacy_policy);
        // The privacy policy link is expected to fail with an alert here, since this test
        // registers no activity to open it.
        assertEquals("Could not open the website.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        select(activity, R.id.nav_logout);
        assertEquals("Not logged on", headerText(activity, R.id.name).getText().toString());
        assertTrue(drawerMenu(activity).findItem(R.id.nav_login).isVisible());
    }

    @Test
    public void actionBarItemsFollowCallsAndUserState() {
        MainActivity activity = AppTestSupport.start(null).get();
        // While logged off, the action bar shows a visible "Log in" item; the click goes to its
        // parent view, which opens the login fragment.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbar_login).getVisibility());
        assertEquals("Log in", ((TextView) activity.findViewById(R.id.actionbar_login_word)).getText().toString());
        assertTrue(activity.findViewById(R.id.actionbar_login_word).isShown());
        ((View) activity.findViewById(R.id.actionbar_login).getParent()).performClick();
        AppTestSupport.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()));

        AppTestSupport.logOn("anna@example.com");
        UserAccount.getInstance().SetCallerId("+3161234");
        // A VoIP call needs a log-on and a caller ID; the first started activity is drawn off so
        // the later check sees only the one started by the count click.
        activity.startCall(R.id.fab_voip_type, "+3212", null);
        AppTestSupport.idle();
        shadowOf(activity).getNextStartedActivity();
        TextView count = activity.findViewById(R.id.actionbar_notifcation_textview);
        // With one call active, the action bar count shows "1", and clicking it reopens
        // CallActivity.
        assertTrue(count.isShown());
        assertEquals("1", count.getText().toString());
        ((View) count.getParent()).performClick();
        assertEquals(CallActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordPageNeedsTheActionAndAnApp() {
        MainActivity activity = AppTestSupport.start(null).get();
        select(activity, R.id.nav_login);
        View login = activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName()).getView();
        // With the ForgotPassword service disallowed, the link only toasts; the forgot-username
        // link toasts too, since no app is registered for the page.
        UserAccount.getInstance().SetServiceAllowed("ForgotPassword", false);
        login.findViewById(R.id.login_forgot_password).performClick();
        assertEquals("This service is not allowed.", ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.login_forgot_username).performClick();
        assertEquals("Could not open the website.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailPanesAndBack() {
        MainActivity activity = AppTestSupport.start(null).get();
        activity.showDetailFragment(DialerFragment.class, null, null, null, null);
        AppTestSupport.idle();
        BaseFragment dialer = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_pane);

        // Two displays of the same detail type leave one back stack entry in the dialer's child
        // manager.
        dialer.displayDetail(new VerifiedNumberFragment(), new Bundle(), null, true);
        AppTestSupport.idle();
        dialer.displayDetail(new VerifiedNumberFragment(), null, null, true);
        AppTestSupport.idle();
        assertEquals(1, dialer.getChildFragmentManager().getBackStackEntryCount());
        BaseFragment verified = (BaseFragment) dialer.getChildFragmentManager().findFragmentById(R.id.detail_pane);
        dialer.reportVerifiedNumber(new UserAccount.PhoneNumberInfo("+3161234", true));
        assertEquals("+3161234", ((TextView) verified.getView().findViewById(R.id.title)).getText().toString());
        // Hiding the parent from the detail fragment sets the dialer's own view to GONE.
        verified.setParentHidden(true);
        assertEquals(View.GONE, dialer.getView().getVisibility());

        FooterFragment footer = new FooterFragment();
        dialer.getChildFragmentManager().beginTransaction().add(R.id.detail_pane, footer).commitNow();
        // A footer added to the detail pane applies a requested visibility to its own view.
        footer.requestFooterVisibility(View.INVISIBLE);
        assertEquals(View.INVISIBLE, footer.getView().getVisibility());

        // The switch broadcast carries a fragment class name, and the activity shows that fragment
        // as its current detail.
        Intent switchView = new Intent("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW");
        switchView.putExtra("solredor.MobileVoip.Value.DETAILS_VIEW", NotificationsFragment.class.getName());
        activity.sendBroadcast(switchView);
        AppTestSupport.idle();
        assertEquals(NotificationsFragment.class.getName(), activity.getCurrentFragmentName());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, back closes only the drawer and leaves the current fragment
        // unchanged.
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(NotificationsFragment.class.getName(), activity.getCurrentFragmentName());
    }

    @Test
    public void telLinkWhileLoggedOnDialsAtOnce() {
        ActivityController<MainActivity> controller = AppTestSupport.start(null);
        AppTestSupport.logOn("anna@example.com");
        UserAccount.getInstance().SetCallerId("+3161234");
        // "12%" is a malformed percent escape, so no call starts; "%2B3212" decodes to "+3212" and
        // becomes call 1 with CallActivity shown.
        controller.newIntent(tel("tel:12%"));
        AppTestSupport.idle();
        assertEquals(0, CallControl.getInstance().GetActiveCallCount());
        controller.newIntent(tel("tel:%2B3212"));
        AppTestSupport.idle();

        assertEquals("+3212", CallControl.getInstance().GetNumber(1));
        assertEquals(CallActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void telLinkWhileLoggedOffWaitsForLogOnOrBack() {
        AppTestSupport.start(tel("tel:+3212"));
        UserAccount.getInstance().SetCallerId("+3161234");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While logged off, a tel link waits in a dialog that names the number; log-on closes it
        // and places the call.
        assertEquals("Waiting for CallEasy to log on before calling +3212", shadowOf((AlertDialog) dialog).getMessage().toString());

        AppTestSupport.logOn("anna@example.com");
        assertFalse(dialog.isShowing());
        assertEquals("+3212", CallControl.getInstance().GetNumber(1));

        AppTestSupport.start(tel("tel:+3213"));
        // Cancelling the wait dialog toasts "The call was cancelled.", and the later log-on starts
        // no call.
        ShadowDialog.getLatestDialog().cancel();
        AppTestSupport.idle();
        assertEquals("The call was cancelled.", ShadowToast.getTextOfLatestToast());
        AppTestSupport.logOn("anna@example.com");
        assertEquals(0, CallControl.getInstance().GetActiveCallCount());
    }

    @Test
    public void telLinkWhileLoggedOffWithoutVoipOnlyToasts() {
        ActivityController<MainActivity> controller = AppTestSupport.start(null);
        // With CallVoip disallowed there is nothing to wait for, so no dialog appears and only the
        // cancel toast is shown.
        UserAccount.getInstance().SetServiceAllowed("CallVoip", false);
        controller.newIntent(tel("tel:+3212"));
        AppTestSupport.idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("The call was cancelled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsLinkStartsNoCall() {
        // An smsto link opens no wait dialog and starts no call.
        AppTestSupport.start(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+3212")));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, CallControl.getInstance().GetActiveCallCount());
    }
}
