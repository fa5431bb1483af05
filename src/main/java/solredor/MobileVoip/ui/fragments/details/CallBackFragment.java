package solredor.MobileVoip.ui.fragments.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import solredor.CallEasy.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The screen of a call-back call.
 */
public class CallBackFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createPlainView(inflater, container, R.string.call_back_title);
    }

    /**
     * Ends the call-back call and closes the screen.
     */
    public void endCall() {
        getApp().communicationControl.endPhone2PhoneCall();
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            getParentFragmentManager().popBackStack();
        }
    }
}
