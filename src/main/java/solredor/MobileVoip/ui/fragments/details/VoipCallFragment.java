/*
 * A plain titled screen for a VoIP call. Its endCall stops the call through the communication
 * control and pops the screen off the back stack.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import solredor.CallEasy.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The screen of a VoIP call.
 */
public class VoipCallFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createPlainView(inflater, container, R.string.voip_call_title);
    }

    /**
     * Guards stopCall, so repeated endCall calls stop the call only once, while the pop is still
     * tried each time.
     */
    private boolean ending = false;

    /**
     * Ends the call once and closes the screen.
     */
    public void endCall() {
        if (!ending) {
            ending = true;
            getApp().communicationControl.stopCall();
        }
        // Popping needs an attached fragment whose manager has not yet saved its state; otherwise
        // the screen stays where it is.
        if (isAdded() && !getParentFragmentManager().isStateSaved()) {
            getParentFragmentManager().popBackStack();
        }
    }
}
