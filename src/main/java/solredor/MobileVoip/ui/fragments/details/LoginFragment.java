/*
 * Builds the login form and wires its three buttons. The login button checks that the trimmed user
 * name and the password are not empty, then calls the user control's logon; when logon returns
 * true, the screen is popped off the back stack. The two forgot links are handed to MainActivity,
 * so this fragment must be hosted by it.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import solredor.CallEasy.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Logs the user on with user name and password; an empty field is refused. The screen closes once
 * logged on. Its links open the forgot-password and forgot-username pages.
 */
public class LoginFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = getString(R.string.login_button);
        final View view = inflater.inflate(R.layout.fragment_login, container, false);
        final EditText userName = view.findViewById(R.id.login_username);
        final EditText password = view.findViewById(R.id.login_password);
        view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the user name is trimmed; the password is used exactly as typed, so spaces
                // in it count.
                String name = userName.getText().toString().trim();
                String secret = password.getText().toString();
                if (name.isEmpty() || secret.isEmpty()) {
                    getApp().userControl.showToast(getString(R.string.login_empty_field), Toast.LENGTH_SHORT, Gravity.CENTER);
                } else if (getApp().userControl.logon(name, secret) && !getParentFragmentManager().isStateSaved()) {
                    getParentFragmentManager().popBackStack();
                }
            }
        });
        view.findViewById(R.id.login_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).openForgotPasswordPage();
            }
        });
        view.findViewById(R.id.login_forgot_username).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).openForgotUsernamePage();
            }
        });
        return view;
    }
}
