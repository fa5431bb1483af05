/*
 * Drives push and switch-to-view broadcasts into the app under Robolectric and checks what each
 * one produces: a dialog or none, a pane change, a hide-list broadcast, stored proxy settings or a
 * diagnostic run. Each test first starts the app with start(null) or with a launch intent. Some
 * tests log on first, because the logged-on state changes what a view type does. Push intents come
 * from push(), and pane() reads which fragment a switch broadcast opened after it clears the back
 * stack.
 */
package solredor.MobileVoip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solredor.MobileVoip.AppTestSupport.*;
import static solredor.MobileVoip.MiscUi.*;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage.CUniqueNr;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.Vtp.Dns;
import JavaVoipCommonCodebaseItf.Vtp.Proxy;
import JavaVoipCommonCodebaseItf.Vtp.Setting;
import JavaVoipCommonCodebaseItf.Vtp.VtpProxies;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Parcelable;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.comm.control.IAppCommunication.Dialog.Button;
import app.comm.ui.screens.details.NotificationsFragment;
import billing.Billing;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /**
     * Action of a visible push; silentPushes builds its silent actions by appending "_Proxies" and
     * "_StartTest" to this string.
     */
    private static final String PUSH = "MobibleVoipApplication_Broadcast_Push_Notification";
    /**
     * Action that the push dialog's positive button broadcasts with the push content, and that
     * pane() sends itself to ask for a pane.
     */
    private static final String SWITCH = "MobibleVoipApplication_Broadcast_Switch_to_View";

    /**
     * Title and button are empty, so the dialog must fall back: dialogFallbacksCancelAndOk sees
     * the subject "Hello" as the title and "OK" as the button. MessageStatusId "5" equals the
     * second constructor argument of the notibox message that test adds, which is the message
     * whose status it reads back.
     */
    private static Intent push(String action, String viewType) {
        return new Intent(action).putExtra("Title", "").putExtra("Subject", "Hello").putExtra("Content", "Body")
                .putExtra("Button", "").putExtra("ViewType", viewType).putExtra("MessageStatusId", "5");
    }

    /**
     * Copies into a real ArrayList because putParcelableArrayListExtra takes an ArrayList, and
     * Arrays.asList returns a different fixed-size List.
     */
    private static ArrayList<Parcelable> list(Parcelable item) {
        return new ArrayList<>(Arrays.asList(item));
    }

    private static String pane(MainActivity activity, String viewType) {
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE empties the whole back stack, so
        // the fragment read below comes from this switch broadcast and not from an earlier one.
        activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        send(push(SWITCH, viewType));
        String name = activity.getCurrentFragmentName();
        // No current fragment gives "-"; otherwise the simple class name is returned, so
        // "a.b.LoginFragment" becomes "LoginFragment".
        return name.isEmpty() ? "-" : name.substring(name.lastIndexOf('.') + 1);
    }

    @Test
    public void dialogFallbacksCancelAndOk() {
        // Cancelling sends no switch broadcast and leaves the stored status at 0, recording only
        // an ignored-push analytics event. Pressing OK on the same push sets the status to 1 and
        // forwards the content.
        start(null);
        UserAccount.getInstance().AddNotiboxMessage(new NotiboxMessage(1000, 5, "Hello", 0, 0, "Body"));

        send(push(PUSH, "7"));
        assertEquals("Hello", title());
        assertEquals("OK", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(app().getAnalytics().getEvents().contains("Notifications|PushNotifyIgnored|TotalClicks|1"));
        assertTrue(sent(SWITCH).isEmpty());
        assertEquals(0, UserAccount.getInstance().GetNotiboxMessages().get(0).status);

        send(push(PUSH, "7"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, UserAccount.getInstance().GetNotiboxMessages().get(0).status);
        assertEquals("Body", sent(SWITCH).get(0).getStringExtra("Content"));
    }

    @Test
    public void refusedViewTypes() {
        // While logged on, view types 1, 2 and 3 show no dialog; type 3 shows one once the mobile
        // top-up feature flag is stored as true.
        start(null);
        logOn("anna@ex.com");

        send(push(PUSH, "1"));
        send(push(PUSH, "2"));
        send(push(PUSH, "3"));
        assertNull(dialog());
        app().configStorage.putBoolean("feature_show_mobile_top_up", true);
        send(push(PUSH, "3"));
        assertEquals("Hello", title());
    }

    @Test
    public void openListToldInstead() {
        // With the notifications list already on screen, a push opens no dialog. Instead it
        // reaches that list as a hide-empty-list broadcast that carries the subject.
        start(null).get().displaySlideView(NotificationsFragment.class);
        idle();

        send(push(PUSH, "4"));

        assertNull(dialog());
        Intent hide = sent("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List").get(0);
        assertTrue(hide.getBooleanExtra("Hide", false));
        assertEquals("Hello", hide.getStringExtra("Subject"));
    }

    @Test
    public void switchToViewRoutes() {
        MainActivity activity = start(null).get();
        // The index is the view type sent while logged off, so index 1 expects LoginFragment and
        // index 8 expects "-" (no fragment).
        String[] loggedOff = ("NotificationsFragment LoginFragment RegisterFragment LoginFragment FeedbackFragment DiagnoseFragment"
                + " CallerIdFragment NotificationsFragment - DialerFragment - LoginFragment").split(" ");
        for (int type = 0; type <= 11; type++) {
            assertEquals("type " + type, loggedOff[type], pane(activity, String.valueOf(type)));
        }
        // Types 3 and 11 make no purchase while logged off. After logging on they open no pane,
        // and together they leave exactly one "credit" purchase.
        assertTrue(Billing.getInstance().getPurchases().isEmpty());

        logOn("anna@ex.com");
        assertEquals("-", pane(activity, "3"));
        assertEquals("-", pane(activity, "11"));
        assertEquals(Arrays.asList("credit"), Billing.getInstance().getPurchases());

        // View type 12 opens its Url extra. With nothing to handle it the app shows a toast; once
        // MiscUi.handler is given ACTION_VIEW and https, the same broadcast starts an activity
        // with that URL as data.
        send(push(SWITCH, "12").putExtra("Url", "https://news.example/a"));
        assertEquals("Could not open the website.", ShadowToast.getTextOfLatestToast());
        MiscUi.handler(Intent.ACTION_VIEW, "https");
        send(push(SWITCH, "12").putExtra("Url", "https://news.example/a"));
        assertEquals("https://news.example/a", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void silentPushes() {
        // Proxy lists are stored for view type 50 but not for 51. A diagnostic run labelled "Push
        // Request" starts only when UniqueNr equals the stored unique number.
        start(null);
        Intent proxies = new Intent(PUSH + "_Proxies")
                .putParcelableArrayListExtra("proxies", list(new Proxy("10.0.0.1", "vtp", 443)))
                .putParcelableArrayListExtra("dns", list(new Dns("sip.example", "10.0.0.2")))
                .putParcelableArrayListExtra("settings", list(new Setting("mode", "tcp")));
        // The Intent copy constructor copies the extras, so each send gets its own ViewType on top
        // of the same three lists.
        send(new Intent(proxies).putExtra("ViewType", "51"));
        assertTrue(VtpProxies.getInstance().GetProxies().isEmpty());
        send(new Intent(proxies).putExtra("ViewType", "50"));
        assertEquals("10.0.0.1", VtpProxies.getInstance().GetProxies().get(0).getIPAddress());
        assertEquals("sip.example", VtpProxies.getInstance().GetWellKnownHosts().get(0).getHost());
        assertEquals("tcp", VtpProxies.getInstance().GetClientSetting("mode"));

        CUniqueNr unique = new CUniqueNr();
        app().configStorage.IConfigurationStorageGetUniqueNr(unique);
        // Appending "0" makes the number differ from the stored one, so no run may start.
        send(new Intent(PUSH + "_StartTest").putExtra("UniqueNr", unique.sNumber + "0"));
        assertTrue(app().diagnosticRuns.isEmpty());
        send(new Intent(PUSH + "_StartTest").putExtra("UniqueNr", unique.sNumber));
        assertEquals(Arrays.asList("Push Request"), app().diagnosticRuns);
    }

    @Test
    public void delayedPushAfterResumeHiddenForRegisterAndLoginOnly() {
        // A launch intent flagged PushNotification opens its dialog only after the main looper has
        // run for one second. The flag is then set to false rather than removed, since
        // getBooleanExtra with default true must read false.
        MainActivity activity = start(push(null, "7").putExtra("PushNotification", true).putExtra("Title", "News")).get();
        assertNull(dialog());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("News", title());
        assertFalse(activity.getIntent().getBooleanExtra("PushNotification", true));

        // hideLastAlertDialog keeps the dialog showing for view type 7 and hides it for 2 and 1,
        // the types that route to RegisterFragment and LoginFragment in switchToViewRoutes.
        for (String viewType : new String[] {"7", "2", "1"}) {
            activity.getIntent().putExtra("ViewType", viewType);
            app().userControl.showDialog("T", "M", new Button("OK", null), null);
            activity.hideLastAlertDialog();
            assertEquals(viewType, viewType.equals("7"), dialog().isShowing());
        }
    }
}
