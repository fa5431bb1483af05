/*
 * Puts the call screen's fragment into main_pane. It chooses the call-back fragment when the
 * communication control reports phone-to-phone call information, and the active-call fragment when
 * it reports none. The static instance and the shown flag let other code reach the live call
 * screen and ask whether it is in the foreground.
 */
package solredor.MobileVoip.ui.activities;

import android.os.Bundle;

import solredor.CallEasy.R;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.details.CallBackFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The call screen: shows CallBackFragment while a call-back runs, ActiveCallDetailFragment
 * otherwise.
 */
public class CallActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer call screen created before an older one is destroyed keeps its reference.
     */
    public static CallActivity instance;

    public BaseFragment currentFragment;

    private boolean shown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_call);

        final boolean callBack = getApp().communicationControl.getPhone2PhoneCallInformation() != null;
        final String tag = (callBack ? CallBackFragment.class : ActiveCallDetailFragment.class).getName();
        // The fragment is looked up by its class-name tag first, so after recreation the fragment
        // the manager restored is reused instead of a second copy being added.
        currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (currentFragment == null) {
            currentFragment = callBack ? new CallBackFragment() : new ActiveCallDetailFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.main_pane, currentFragment, tag).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        shown = true;
    }

    @Override
    protected void onPause() {
        shown = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * True only between onResume and onPause.
     */
    public boolean isShown() {
        return shown;
    }
}
