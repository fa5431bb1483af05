/*
 * Builds a plain titled screen and reveals its action button as the wizard's Done button. A press
 * marks the wizard completed on the communication control, closes this screen and starts the local
 * access call. The number and name for that call come from this fragment's arguments.
 */
package app.comm.ui.screens.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import solredor.CallEasy.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Explains local access before its first use; Done completes the wizard and places the call it
 * was opened for (arguments "phonenumber" and "name").
 */
public class LocalAccessWizardFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createPlainView(inflater, container, R.string.local_access_wizard_title);
        Button done = view.findViewById(R.id.action_button);
        done.setText(R.string.wizard_done);
        done.setVisibility(View.VISIBLE);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without arguments an empty Bundle is used, so the call receives null for both
                // number and name.
                Bundle args = getArguments() != null ? getArguments() : new Bundle();
                // Order: completion is recorded, then the wizard is popped, then the call starts
                // with the hosting activity.
                getApp().communicationControl.setWizardCompleted();
                getParentFragmentManager().popBackStack();
                getApp().communicationControl.startLocalAccessCall(requireActivity(), args.getString("phonenumber"), args.getString("name"));
            }
        });
        return view;
    }
}
