package solredor.MobileVoip.ui.activities;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import app.comm.control.CallDispatcher;
import app.comm.control.Features;
import app.comm.util.AppLog;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.BroadcastSubscriptionManager;
import solredor.CallEasy.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.services.ServiceConnector;

/**
 * What every screen of the app shares: the current activity, the call service binding, broadcast
 * subscriptions, starting calls and showing fragments.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * The resumed activity, and the one paused last.
     */
    public static BaseActivity current;
    public static BaseActivity previous;

    private static boolean callActive = false;

    private BroadcastSubscriptionManager subscriptionManager;
    private ServiceConnector serviceConnector;

    public static boolean isCallActive() {
        return callActive;
    }

    public static void setCallActive(boolean active) {
        callActive = active;
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean isCallScreenShown() {
        return CallActivity.instance != null && CallActivity.instance.isShown();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getApp().initialize();

        serviceConnector = new ServiceConnector(this);
        serviceConnector.bind();

        subscriptionManager = new BroadcastSubscriptionManager(this);
        registerBroadcastReceivers(subscriptionManager);
        subscriptionManager.register();
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }

    @Override
    protected void onPause() {
        if (current == this) {
            current = null;
        }
        previous = this;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        subscriptionManager.unregister();
        serviceConnector.unbind();
        if (current == this) {
            current = null;
        }
        if (previous == this) {
            previous = null;
        }
        super.onDestroy();
    }

    public MobileVoipApplication getApp() {
        return (MobileVoipApplication) getApplication();
    }

    public ServiceConnector getServiceConnector() {
        return serviceConnector;
    }

    /**
     * Subclasses subscribe to the broadcasts they handle; the base screen handles none.
     */
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        AppLog.debug("ACTIVITY", getClass().getSimpleName() + " subscribes to broadcasts");
    }

    public void startCall(int callType, String phoneNumber, String name) {
        CallDispatcher.getInstance().startCall(getClass().getSimpleName(), callType, phoneNumber, name, this);
    }

    /**
     * A call-back goes out from the chosen caller ID; other types start as usual.
     */
    public void startCallOfType(int callType, String phoneNumber, String name, String callerId) {
        if (callType == R.id.fab_call_back_type) {
            CallDispatcher.getInstance().startCallBackCall(phoneNumber, name, callerId, this);
        } else {
            startCall(callType, phoneNumber, name);
        }
    }

    public void showCallScreen() {
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra("activecall", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * The one way a screen is shown: the fragment goes into the main pane under its tag (the class
     * name when none is given) and onto the back stack; an open drawer closes. False when the
     * class can't be made.
     */
    public boolean showDetailFragment(Class<?> fragmentClass, Bundle args, DrawerLayout drawer, String title, String tag) {
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        final Fragment fragment;
        try {
            fragment = (Fragment) fragmentClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            AppLog.error("ACTIVITY", "showDetailFragment " + fragmentClass.getName() + ": " + e);
            return false;
        }
        if (args != null) {
            fragment.setArguments(args);
        }
        final String fragmentTag = tag != null ? tag : fragmentClass.getName();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_pane, fragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commit();
        if (title != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        return true;
    }

    /**
     * The class name of the fragment in the main pane, "" when it is empty.
     */
    public String getCurrentFragmentName() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_pane);
        return fragment != null ? fragment.getClass().getName() : "";
    }

    /**
     * Acts as if the drawer item with this id was chosen; nothing happens where the drawer has no
     * such item.
     */
    public void selectNavigationItem(int itemId, Bundle args) {
        final NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null && this instanceof NavigationView.OnNavigationItemSelectedListener) {
            final MenuItem item = navigationView.getMenu().findItem(itemId);
            if (item != null) {
                ((NavigationView.OnNavigationItemSelectedListener) this).onNavigationItemSelected(item);
                return;
            }
        }
        AppLog.debug("ACTIVITY", "selectNavigationItem: no item " + itemId);
    }

    /**
     * Shows the screen whose class name the SWITCH_DETAILS_VIEW broadcast names in its
     * DETAILS_VIEW extra.
     */
    protected void switchDetailsView(BaseActivity activity, Intent intent) {
        final String className = intent.getStringExtra("solredor.MobileVoip.Value.DETAILS_VIEW");
        try {
            activity.showDetailFragment(Class.forName(className), intent.getExtras(), null, null, null);
        } catch (ClassNotFoundException | NullPointerException e) {
            AppLog.error("ACTIVITY", "switchDetailsView: no view " + className);
        }
    }

    /**
     * After a logout every screen above the home screen closes and the menus are rebuilt.
     */
    public void resetAfterLogout() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        invalidateOptionsMenu();
    }

    /**
     * The drawer offers buying credit only to a logged-on user with the buy_credit feature, and
     * the notifications only with their feature.
     */
    protected void updateNavigationMenu() {
        final NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView == null) {
            return;
        }
        final boolean loggedOn = getApp().userControl.getUserState() == IUserAccount.UserState.LoggedOn;
        final MenuItem credit = navigationView.getMenu().findItem(R.id.nav_credit);
        if (credit != null) {
            credit.setVisible(loggedOn && getApp().features.isEnabled(Features.Feature.buy_credit));
        }
        final MenuItem notifications = navigationView.getMenu().findItem(R.id.nav_notifications);
        if (notifications != null) {
            notifications.setVisible(getApp().features.isEnabled(Features.Feature.notifications));
        }
    }

    public void hideLastAlertDialog() {
        getApp().userControl.hideLastDialog();
    }

    /**
     * Screens that show push notifications later override this.
     */
    public void checkForDelayedNotifications() {
        AppLog.debug("PUSH", getClass().getSimpleName() + " shows no delayed notifications");
    }

    public boolean isLoggingEnabled() {
        return getApp().configStorage.getBoolean("DebugLogging", false);
    }

    public void startLogging() {
        AppLog.start(isLoggingEnabled());
    }

    public String getUsedHeapMemory() {
        final Runtime runtime = Runtime.getRuntime();
        return ((runtime.totalMemory() - runtime.freeMemory()) / 1024) + " KB";
    }
}
