/*
 * Puts the engine's UserAccount singleton behind app-level calls. Every read and action goes to
 * that singleton, and only the dialog, the buy-credit request and the context are kept here. The
 * engine's state and balance callbacks become broadcasts for the screens. A state change also
 * writes the anonymous-call preference and passes the change on to the communication control.
 * Buying credit moves a shared request object through Running and then PurchaseOk or
 * PurchaseFailed, or sets it to Idle when billing is missing, and broadcasts the result.
 */
package app.comm.control;

import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import app.comm.util.AppLog;
import billing.Billing;
import shared.MobileVoip.MobileApplication;
import solredor.CallEasy.R;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * The user's account as the app sees it: state, balance, caller IDs, allowed actions, buy credit,
 * and the dialogs and toasts shown to the user. The engine's account reports its changes here.
 */
public class UserControl implements IUserAccount {

    /**
     * The balance as shown: text null when not logged on.
     */
    public static class Balance {
        public String text;
        /**
         * Comes from the engine's IsBalanceLow, and stays false when not logged on.
         */
        public boolean isLow;
    }

    public static class UserInfo {
        public String sUserName;
    }

    private final Context context;
    private final ConfigStorage configStorage;
    /**
     * One request object for the app's lifetime. openBuyCredit and buyCredit update it, and
     * receivers of the buy-credit broadcast read it through getBuyCreditRequest.
     */
    private final IAppCommunication.BuyCreditRequest buyCreditRequest = new IAppCommunication.BuyCreditRequest();
    /**
     * Holds only the most recent dialog, so hideLastDialog can close only that one.
     */
    private AlertDialog lastDialog = null;

    public UserControl(Context context, ConfigStorage configStorage) {
        this.context = context;
        this.configStorage = configStorage;
    }

    /**
     * Fetched on each call rather than cached, so every getter reflects the engine's current
     * account.
     */
    private UserAccount account() {
        return UserAccount.getInstance();
    }

    public UserState getUserState() {
        return account().GetUserState();
    }

    public String getUserName() {
        return account().GetUserName();
    }

    public String getAccountLabel() {
        return account().GetAccountLabel();
    }

    public UserInfo getUserInfo() {
        UserInfo info = new UserInfo();
        info.sUserName = getUserName();
        return info;
    }

    public IConfigurationStorage.ApplicationType getApplicationType() {
        return configStorage.getApplicationType();
    }

    public Balance getBalance() {
        Balance balance = new Balance();
        if (getUserState() == UserState.LoggedOn) {
            // The engine's balance is divided by 1,000,000 and rounded to two places. For example
            // 12345678 with currency USD gives "USD 12.35". Locale.US keeps the decimal point
            // whatever the device language.
            balance.text = String.format(Locale.US, "%s %.2f", account().GetCurrency(), account().GetBalance() / 1000000.0);
            balance.isLow = account().IsBalanceLow();
        }
        return balance;
    }

    /**
     * Whether the account may do this; when it may not, the user is told.
     */
    public boolean isActionAllowed(IAppCommunication.Action action) {
        // The action is matched by its enum constant name. A refusal shows the long "service not
        // allowed" toast before false is returned.
        boolean allowed = account().IsServiceAllowed(action.name());
        if (!allowed) {
            showToast(context.getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed), Toast.LENGTH_LONG, 0);
        }
        return allowed;
    }

    /**
     * Logs on with the engine; the engine reports the new state through IUserAccountStateChanged.
     */
    public boolean logon(String userName, String password) {
        // Only a return code of 0 counts as success. The new state arrives later through the
        // callback, not from this call.
        return account().Logon(userName, password) == 0;
    }

    public void logout() {
        account().Logoff();
    }

    public ArrayList<String> getCallerIds() {
        return account().GetCallerIds();
    }

    public String getCallerId() {
        return account().GetCallerId();
    }

    public void setCallerId(String callerId) {
        account().SetCallerId(callerId);
    }

    public void requestVerificationCode(String number) {
        account().RequestVerificationCode(number);
    }

    public ArrayList<NotiboxMessage> getNotiboxMessages() {
        return account().GetNotiboxMessages();
    }

    public void setNotiboxMessageStatus(NotiboxMessage message, OutboxStatus status) {
        account().SetNotiboxMessageStatus(message, status);
    }

    /**
     * Shows a dialog on the current activity (or the one paused last); a null negative button
     * leaves it out.
     */
    public void showDialog(String title, String message, IAppCommunication.Dialog.Button positive, IAppCommunication.Dialog.Button negative) {
        // Falls back to the activity paused last. When neither exists, or that activity is
        // finishing, the dialog is only logged and not shown.
        Activity activity = BaseActivity.current != null ? BaseActivity.current : BaseActivity.previous;
        if (activity == null || activity.isFinishing()) {
            AppLog.error("USERCONTROL", "No activity to show the dialog '" + title + "' on");
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogCustom);
        builder.setTitle(title);
        builder.setMessage(message);
        // The positive button must be given, and only the negative one may be null.
        builder.setPositiveButton(positive.text, positive.listener);
        if (negative != null) {
            builder.setNegativeButton(negative.text, negative.listener);
        }
        // Kept so hideLastDialog can dismiss it, and replaces any earlier reference.
        lastDialog = builder.create();
        lastDialog.show();
    }

    public void hideLastDialog() {
        // A dialog the user already closed is not dismissed again. The reference is cleared in
        // either case.
        if (lastDialog != null && lastDialog.isShowing()) {
            lastDialog.dismiss();
        }
        lastDialog = null;
    }

    /**
     * A gravity of 0 keeps the toast's own position.
     */
    public void showToast(String text, int duration, int gravity) {
        Toast toast = Toast.makeText(context, text, duration);
        if (gravity != 0) {
            // Both offsets are 0, so the toast sits exactly at the given gravity.
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }

    public void showMessage(String header, String text, int duration, int gravity) {
        // Header and text go on two lines of one toast.
        showToast(header + "\n" + text, duration, gravity);
    }

    /**
     * Offers to buy credit when the user is logged on and may buy it; false when nothing was
     * offered.
     */
    public boolean handleLowBalance() {
        if (getUserState() != UserState.LoggedOn || !MobileApplication.instance.features.isEnabled(Features.Feature.buy_credit)) {
            return false;
        }
        // Cancel has a null listener and only closes the dialog. OK also closes it and then goes
        // through openBuyCredit.
        showDialog(context.getString(R.string.AppUserControl_ShowBuyCreditDialogTitle),
                context.getString(R.string.SettingsActivity_BuyCreditRequest_Buy_Credit),
                new IAppCommunication.Dialog.Button(context.getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openBuyCredit();
                    }
                }),
                new IAppCommunication.Dialog.Button(context.getString(R.string.Global_ButtonTextCancel), null));
        return true;
    }

    public IAppCommunication.BuyCreditRequest getBuyCreditRequest() {
        return buyCreditRequest;
    }

    /**
     * Buys credit in the app when the store's billing is there; otherwise the request asks for
     * the website.
     */
    public void openBuyCredit() {
        if (Billing.getInstance().isSupported()) {
            buyCredit();
        } else {
            // Sets Idle with no message and the third argument true, then broadcasts so the
            // buy-credit screen can react.
            buyCreditRequest.set(IAppCommunication.BuyCreditRequest.State.Idle, null, true);
            sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE"));
        }
    }

    /**
     * Starts the purchase; its result becomes the request's state and BUY_CREDIT_UPDATE is sent.
     */
    public void buyCredit() {
        // Running is set without a broadcast. Only the purchase result is announced.
        buyCreditRequest.set(IAppCommunication.BuyCreditRequest.State.Running, null, false);
        Billing.getInstance().purchase("credit", new Billing.Listener() {
            @Override
            public void onPurchaseResult(boolean paid, String message) {
                // The billing message is kept in either outcome, with the third argument false.
                buyCreditRequest.set(paid ? IAppCommunication.BuyCreditRequest.State.PurchaseOk : IAppCommunication.BuyCreditRequest.State.PurchaseFailed, message, false);
                sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.BUY_CREDIT_UPDATE"));
            }
        });
    }

    public void openWebsite(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the app context, not an activity, starts the browser.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Two failure paths, no handler found or a start that throws, both end at the "could not
        // open website" toast. Only a successful start returns early.
        if (BaseActivity.canHandleIntent(context, intent)) {
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                AppLog.error("USERCONTROL", "openWebsite: " + e.getMessage());
            }
        }
        showToast(context.getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
    }

    /**
     * From the engine: the state changed. Both user-state broadcasts go out, anonymous calls
     * follow the account, and a running P2P session is reset.
     */
    @Override
    public void IUserAccountStateChanged(UserState state) {
        if (state == UserState.LoggedOn) {
            // Written only on LoggedOn, so other states leave the last stored value in place.
            context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE).edit()
                    .putBoolean("Allowed", account().IsServiceAllowed("CallAnonymous")).apply();
        }
        Intent stateIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
        // The state goes out as its integer id.
        stateIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", state.getId());
        sendBroadcast(stateIntent);
        sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE_CHANGED"));
        // Also refreshes the balance, so after a log-off the drawer receives empty balance text.
        IUserAccountBalanceChanged();
        // Skipped when the application or its communication control is not set up yet.
        if (MobileApplication.instance != null && MobileApplication.instance.communicationControl != null) {
            MobileApplication.instance.communicationControl.onUserStateChanged();
        }
    }

    /**
     * From the engine: the balance changed. The action bar and the drawer are told.
     */
    @Override
    public void IUserAccountBalanceChanged() {
        Balance balance = getBalance();
        Intent mainIntent = new Intent("solredor.Scydo.BroadCastId.USERBALANCE_INFORMATION_MAIN");
        mainIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        sendBroadcast(mainIntent);
        Intent drawerIntent = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER");
        drawerIntent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_BALANCE", true);
        // Null text, meaning not logged on, is sent as an empty string.
        drawerIntent.putExtra("solredor.Scydo.Value.USERBALANCE_INFORMATION", balance.text != null ? balance.text : "");
        sendBroadcast(drawerIntent);
    }

    private void sendBroadcast(Intent intent) {
        context.sendBroadcast(intent);
    }
}
