/*
 * Builds the volume screen from the shared plain layout with the volume-control title; it keeps no
 * state of its own and adds no subscriptions.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import solredor.CallEasy.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The volume screen, opened when the microphone's volume is 0.
 */
public class VolumeControlFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createPlainView(inflater, container, R.string.volume_control_title);
    }
}
