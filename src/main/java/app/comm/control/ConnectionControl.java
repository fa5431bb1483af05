package app.comm.control;

import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The app's connection: whether the phone has a network, and reconnecting the account when it
 * has one again.
 */
public class ConnectionControl {
    private final Context context;
    private final UserControl userControl;

    public ConnectionControl(Context context, UserControl userControl) {
        this.context = context;
        this.userControl = userControl;
    }

    @SuppressWarnings("deprecation")
    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * With a network, the account's state is reported again so every screen shows it.
     */
    public void reconnect() {
        if (isConnected()) {
            userControl.IUserAccountStateChanged(userControl.getUserState());
        }
    }

    /**
     * An account that lost its connection is reconnected once the phone has a network again.
     */
    public void ensureConnected() {
        if (userControl.getUserState() == IUserAccount.UserState.NoInternet) {
            reconnect();
        }
    }
}
