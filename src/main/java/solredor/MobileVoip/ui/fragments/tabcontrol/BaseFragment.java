/*
 * Base of the app's screen fragments. onCreate creates a broadcast subscription manager, lets the
 * subclass subscribe through registerBroadcastReceivers, then registers the manager; onDestroy
 * unregisters it. A screen therefore receives broadcasts for its whole lifetime, even while it has
 * no view. onResume copies mTitle, set in onCreateView by createPlainView or by the subclass, to
 * the action bar. Requests to the host go through listener interfaces the activity may implement;
 * when it does not, the request does nothing.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import analytics.Analytics;
import app.comm.ui.screens.details.CallerIdFragment;
import app.comm.util.AppLog;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.BroadcastSubscriptionManager;
import shared.MobileVoip.MobileApplication;
import solredor.CallEasy.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;

/**
 * What every screen fragment shares: its title, broadcast subscriptions while it exists, the
 * analytics tracker, and the callbacks to the activity that hosts it.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The hosting activity may implement any of these interfaces. Each forwarding method below
     * checks with instanceof first, so an activity that lacks one simply ignores that request.
     */
    public interface OnDisplayDetailFragmentListener {
        void onDisplayDetailFragment(Bundle passParams, BaseFragment sender, BaseFragment child, Class<?> popUpToFragmentClass, Boolean removeSameClass);
    }

    public interface OnDetailChangeListener {
        void onDetailChanged(Boolean hide, BaseFragment sender);
    }

    public interface OnContainerItemChangedListener {
        void onContainerItemChanged(int index, BaseFragment fragment);
    }

    public interface OnFooterVisibilityListener {
        void onViewFooterVisibilityListener(BaseFragment sender, int visibility);
    }

    public interface OnUpdateVerifiedNumberListener {
        void onUpdateVerifiedNumber(BaseFragment sender, UserAccount.PhoneNumberInfo verifiedByServer);
    }

    /**
     * The title the action bar shows for this screen.
     */
    public String mTitle;

    /**
     * Read from the application in onCreate; null before then.
     */
    protected Analytics mTracker;

    /**
     * Exists from onCreate to onDestroy; onDestroy relies on onCreate having created it.
     */
    private BroadcastSubscriptionManager subscriptionManager;

    /**
     * A new fragment for the screen with this layout.
     */
    public static BaseFragment getFragmentById(int layoutId) {
        // Maps a layout id back to its screen by comparing it with each class's getLayoutIds; only
        // these two layouts are known, and any other id throws.
        if (layoutId == CallerIdFragment.getLayoutIds()) {
            return new CallerIdFragment();
        }
        if (layoutId == ActiveCallDetailFragment.getLayoutIds()) {
            return new ActiveCallDetailFragment();
        }
        throw new IllegalArgumentException("No screen for layout " + layoutId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker is set before the subscriptions are made, so a subclass can already use
        // mTracker in registerBroadcastReceivers.
        mTracker = MobileApplication.instance.getAnalytics();
        subscriptionManager = new BroadcastSubscriptionManager(requireContext());
        registerBroadcastReceivers(subscriptionManager);
        // The subclass adds its subscriptions first, and register is then called once on the
        // manager.
        subscriptionManager.register();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an AppCompatActivity that has a support action bar gets the title, and a null
        // mTitle leaves the current title unchanged. Doing this on every resume restores the
        // screen's title when the user comes back to it.
        if (mTitle != null && getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mTitle);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here rather than in onDestroyView keeps broadcasts arriving while the
        // fragment has no view, so handlers must allow for a missing view.
        subscriptionManager.unregister();
        super.onDestroy();
    }

    /**
     * Screens subscribe to the broadcasts they handle here; a plain screen handles none.
     */
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        AppLog.debug("FRAGMENT", getClass().getSimpleName() + " subscribes to broadcasts");
    }

    /**
     * The view of a plain screen: its title, and an action button that starts hidden.
     */
    protected View createPlainView(LayoutInflater inflater, ViewGroup container, int titleId) {
        // Sets mTitle during onCreateView, before onResume reads it.
        mTitle = getString(titleId);
        View view = inflater.inflate(R.layout.fragment_plain, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(mTitle);
        return view;
    }

    /**
     * Shows the screen's data again; screens with data of their own reload it.
     */
    public void refreshPage(boolean force) {
        // The default only redraws the current view, and does nothing when there is none.
        if (getView() != null) {
            getView().invalidate();
        }
    }

    public void hideMainPane() {
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }

    public void showMainPane() {
        if (getView() != null) {
            getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens child as this screen's detail, through the hosting activity.
     */
    public void displayDetail(BaseFragment child, Bundle params, Class<?> popUpToFragmentClass, boolean removeSameClass) {
        // Passes this fragment as the sender, so the activity knows which screen the child detail
        // belongs to.
        if (getActivity() instanceof OnDisplayDetailFragmentListener) {
            ((OnDisplayDetailFragmentListener) getActivity()).onDisplayDetailFragment(params, this, child, popUpToFragmentClass, removeSameClass);
        }
    }

    /**
     * Asks the activity to hide (or show again) the screen this detail belongs to.
     */
    public void setParentHidden(boolean hide) {
        if (getActivity() instanceof OnDetailChangeListener) {
            ((OnDetailChangeListener) getActivity()).onDetailChanged(hide, this);
        }
    }

    public void reportVerifiedNumber(UserAccount.PhoneNumberInfo verifiedByServer) {
        if (getActivity() instanceof OnUpdateVerifiedNumberListener) {
            ((OnUpdateVerifiedNumberListener) getActivity()).onUpdateVerifiedNumber(this, verifiedByServer);
        }
    }

    public void requestFooterVisibility(int visibility) {
        if (getActivity() instanceof OnFooterVisibilityListener) {
            ((OnFooterVisibilityListener) getActivity()).onViewFooterVisibilityListener(this, visibility);
        }
    }

    /**
     * Casts the process-wide application instance; the cast throws ClassCastException if the
     * application is not a MobileVoipApplication.
     */
    public MobileVoipApplication getApp() {
        return (MobileVoipApplication) MobileApplication.instance;
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
}
