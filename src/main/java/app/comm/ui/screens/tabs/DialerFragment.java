/*
 * Shows a plain screen built by the shared createPlainView helper with the dialer title, and holds
 * no state or handlers.
 */
package app.comm.ui.screens.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import solredor.CallEasy.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The dialer screen.
 */
public class DialerFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createPlainView(inflater, container, R.string.dialer_title);
    }
}
