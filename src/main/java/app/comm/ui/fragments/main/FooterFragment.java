/*
 * Shows the plain footer view titled with the app name, and lets callers hide or show it once it
 * exists.
 */
package app.comm.ui.fragments.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import solredor.CallEasy.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The footer under the main screens.
 */
public class FooterFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createPlainView(inflater, container, R.string.app_name);
    }

    public void setFooterVisibility(int visibility) {
        // Before onCreateView, or after the view is destroyed, there is no view and the call does
        // nothing.
        if (getView() != null) {
            getView().setVisibility(visibility);
        }
    }
}
