/*
 * Shows a plain titled screen whose title text updateVerifiedNumber later replaces with the number
 * the server reported.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import solredor.CallEasy.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Shows the number the server verified.
 */
public class VerifiedNumberFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createPlainView(inflater, container, R.string.verified_number_title);
    }

    /**
     * Shows the number the server verified, marked when it is not verified yet.
     */
    public void updateVerifiedNumber(UserAccount.PhoneNumberInfo verifiedByServer) {
        // getView is null before onCreateView and after the view is destroyed, and the update is
        // then dropped. Example: an unverified +3161234 shows as "+3161234 (?)".
        TextView title = getView() != null ? (TextView) getView().findViewById(R.id.title) : null;
        if (title != null) {
            title.setText(verifiedByServer.verified ? verifiedByServer.number : verifiedByServer.number + " (?)");
        }
    }
}
