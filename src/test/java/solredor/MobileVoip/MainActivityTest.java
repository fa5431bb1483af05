package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import solredor.CallEasy.R;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(MainActivity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        return ((TextView) nav.getHeaderView(0).findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsDrawerHeaderAndItems() {
        MainActivity activity = AppTestSupport.start(null).get();

        assertNotNull(AppTestSupport.app().communicationControl);
        assertEquals("CallEasy", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Not logged on", text(activity, R.id.name));
        assertEquals("v1.0", text(activity, R.id.version));
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        assertTrue(menu.findItem(R.id.nav_login).isVisible());
        assertFalse(menu.findItem(R.id.nav_logout).isVisible());
        assertTrue(menu.findItem(R.id.nav_home).isVisible());
    }

    @Test
    public void telLinkWhileLoggedOnDialsAtOnce() {
        ActivityController<MainActivity> controller = AppTestSupport.start(null);
        AppTestSupport.logOn("anna@example.com");
        UserAccount.getInstance().SetCallerId("+3161234");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:%2B3212")));
        AppTestSupport.idle();
        MainActivity activity = controller.get();

        assertEquals(1, CallControl.getInstance().GetActiveCallCount());
        assertEquals("+3212", CallControl.getInstance().GetNumber(1));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void telLinkWhileLoggedOffWaitsForLogOn() {
        MainActivity activity = AppTestSupport.start(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+3212"))).get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, CallControl.getInstance().GetActiveCallCount());

        AppTestSupport.logOn("anna@example.com");

        assertFalse(dialog.isShowing());
    }
}
