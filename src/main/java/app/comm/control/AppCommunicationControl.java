/*
 * Connects the VoIP library's callbacks to the Android app. It receives call-control, P2P,
 * phone-to-phone (call back), local access and SMS results, keeps the matching state, and turns
 * them into broadcasts, notifications, dialogs, tones and call-log rows. Outgoing actions such as
 * startCall, startPhone2PhoneCall, requestLocalAccess and sendSms go the other way, into the
 * library singletons, and many of those calls are bracketed by the shared CLock lock. VoIP call
 * state changes pass through setCurrentCallState and P2P events through the onP2PEvent state
 * machine, and both finish with a broadcast that screens listen to. A finished call's log entry is
 * built by prepareCallLog and inserted by whichever of waitForCharge or TotalCharge consumes it
 * first. When a monitor is configured, the nested UdpDisruptionMonitor follows a call from dialing
 * to its end with a timer-driven state machine that switches a disruption flag on and off.
 */
package app.comm.control;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.ISms;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import JavaVoipCommonCodebaseItf.Vtp.Dns;
import JavaVoipCommonCodebaseItf.Vtp.Proxy;
import JavaVoipCommonCodebaseItf.Vtp.Setting;
import JavaVoipCommonCodebaseItf.Vtp.VtpProxies;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.comm.network.NetworkMonitor;
import app.comm.ui.screens.details.CallerIdFragment;
import app.comm.ui.screens.details.DiagnoseFragment;
import app.comm.ui.screens.details.FeedbackFragment;
import app.comm.ui.screens.details.LocalAccessWizardFragment;
import app.comm.ui.screens.details.NotificationsFragment;
import app.comm.ui.screens.details.RegisterFragment;
import app.comm.ui.screens.tabs.DialerFragment;
import app.comm.util.AppLog;
import app.comm.util.BackgroundTaskGate;
import app.comm.util.Tracer;

import solredor.CallEasy.R;
import solredor.MobileVoip.NonWidgets.AppIdGenerator;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.services.RemoteLog;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.details.CallBackFragment;
import solredor.MobileVoip.ui.fragments.details.LoginFragment;
import solredor.MobileVoip.ui.fragments.details.VoipCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.BroadcastSubscriptionManager;
import shared.MobileVoip.CallLogRepository;
import shared.MobileVoip.ContactEnrichment;
import shared.MobileVoip.EventHistory;
import shared.MobileVoip.MobileApplication;
import shared.MobileVoip.PhoneNumber;
import shared.MobileVoip.SmsResultCode;
import shared.MobileVoip.broadcast.BroadcastCallback;

// This class implements the interface IAppCommunication which contains the callback methods
// for various JavaVoipAsyncLib interfaces.

public class AppCommunicationControl implements IAppCommunication {

    /**
     * Static, so every instance shares it. startCall stores the activity that asked for the call
     * here, inside the CLock section and before any of its checks run, so it is set even when the
     * call is then refused.
     */
    static BaseActivity activeActivity;
    /**
     * Set only through setCallBlocked. While it is true, startCall and startPhone2PhoneCall refuse
     * new calls with the blocked-state toast instead of reaching the library.
     */
    boolean callBlocked;
    /**
     * Written by setCurrentCallState together with the new state. End passes the library's cause
     * code, while setCallState passes -1, so it holds -1 after any state change that End did not
     * cause.
     */
    private int endCauseCode;
    /**
     * Filled by IP2PIncommingSession only when the GSM phone is not busy and the session is taken
     * on. A refused incoming session leaves the previous values in place.
     */
    private String p2pOtherPartyNumber;
    private String p2pOtherPartyName;
    private ContactEnrichment contactEnrichment;
    private ConfigStorage configStorage;
    /**
     * Receives onCallStarted and onCallStopped around VoIP, P2P and phone-to-phone calls, and the
     * UDP disruption flag from UdpDisruptionMonitor.
     */
    private CallEventNotifier disruptionNotifier;
    private RingtoneControl ringtoneControl;
    private UserControl userControl;
    private PhoneControl phoneControl;
    private CallLogRepository callLogRepository;
    /**
     * Set by Connected to the moment the call connected, and cleared by processCallLog.
     * prepareCallLog uses it as the log date, so a connected call is logged with its connect time
     * and an unconnected one with the time it ended.
     */
    private Date callStartTime;
    /**
     * Library reference of the current VoIP call, taken from CallControl.StartCall. stopCall,
     * sendDtmf and onAudioDeviceStopped pass it back. Nothing clears it after a call, so it keeps
     * the last call's value.
     */
    private int callReference;
    /**
     * Overwritten by every P2P callback with the reference that callback reports, so endP2PSession
     * ends whichever session last reported to this object.
     */
    private int p2pSessionReference;
    private PendingRequest pendingRequest = null;
    /**
     * Starts as Idle and is written only by setCurrentCallState, which compares the new state
     * against this old value before storing it.
     */
    private CallState callState = CallState.Idle;
    private CallDirection p2pCallType = CallDirection.None;
    /**
     * Held by onP2PEvent and getP2PState while they touch p2pState.
     */
    private final Object stateLock = new Object();
    private P2PState p2pState = P2PState.idle;
    /**
     * Pending entry for the finished call, built by prepareCallLog. processCallLog and
     * processPostponedCallLog insert it and set it back to null, so only the first of them to run
     * writes a row for a given entry.
     */
    private CallLogEntry callLog = null;
    Timer callTimer = new Timer();
    /**
     * Maps the reference returned by Sms.SendSms to the stored message, so ISmsResult can update
     * that message's status. Entries are added only for sends the library accepted, and each is
     * removed when its result arrives.
     */
    private Hashtable<Integer, MessageStore.Message> pendingSmsRequests = new Hashtable<>();
    /**
     * Replaced by startUdpMonitor, and null when no monitor is configured. setCurrentCallState
     * copies it into a local before use, so a replacement running at the same moment cannot null
     * it between the check and the call.
     */
    UdpDisruptionMonitor udpMonitor = null;
    /**
     * Non-null while a phone-to-phone call started here is running. startPhone2PhoneCall refuses a
     * second call while it is set, and isCallInProgress and abortAllCalls treat it as an active
     * call.
     */
    Integer phone2PhoneReference = null;
    /**
     * Reference of a local access request that is still waiting for its result. requestLocalAccess
     * cancels it before sending a new request, and both result callbacks clear it.
     */
    Integer localAccessReference = null;
    int callCounter = 0;
    /**
     * Remote party of the current call, set by setCallParty. It is reset to an empty number and a
     * null name when a call ends, so prepareCallLog must read it before that reset.
     */
    private String phoneNumber = "";
    private String callerName = "";
    private int callMode = 0;
    /**
     * Filled on first use by getCurrencySymbol from the account currency; null means it has not
     * been looked up yet.
     */
    private String currencySymbol = null;
    /**
     * Formatted running tariff from the last Charge callback. It is cleared to empty when a call
     * ends or is stopped.
     */
    private String chargeText = "";
    private String fallbackNumber = null;
    /**
     * Number dialed by startAutoVerificationCall. The phone listener passes it to
     * requestVerificationCode when the phone returns to idle.
     */
    private String autoVerifyNumber = "";
    /**
     * Guards registerPhoneStateListener so listen() is not called twice. It becomes true only
     * after listen() returns without throwing.
     */
    private boolean phoneListenerRegistered = false;
    /**
     * True while the GSM phone is ringing or off hook. Incoming P2P sessions are ended with a busy
     * result while it is set.
     */
    private boolean phoneBusy = false;
    /**
     * Both warned flags are loaded from configStorage in initialize and saved back when they are
     * set, so the dialogs they guard are shown only once, even across app restarts.
     */
    private boolean smsWarned = false;
    private boolean callerIdWarned = false;
    /**
     * Set when a local access GSM call is started. The next idle phone state reports the end of
     * that call to phoneControl and clears the flag.
     */
    private boolean localAccessCallPending = false;
    /**
     * Set when the auto verification GSM call is started. The next idle phone state requests the
     * verification code and clears the flag, unless a pending local access call is handled first.
     */
    private boolean autoVerifyCallPending = false;
    /**
     * Set for the length of a call-log insert, so a second insert path that enters meanwhile skips
     * instead of writing the same entry twice.
     */
    private boolean insertingCallLog = false;
    /**
     * Formatted setup charge from the last Charge callback. Unlike chargeText, it is not cleared
     * when a call ends.
     */
    String setupChargeText = "";

    /**
     * Listener to get notified when phone calls arrive.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // Runs on each native call-state change. The switch updates phoneBusy, and the value
            // is broadcast afterwards for every state.
            AppLog.debug("APPCOMCTRL]", "[PhoneStateListener:onCallStateChanged] state: " + state);

            switch (state) {
                // Off hook means a GSM call is active. stopAnyCalls ends the VoIP call unless its
                // state is Idle, and ends any non-idle P2P session with "Phone off hook" as the
                // end information.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Off-hook - if currently on a call, hang up call
                    phoneBusy = true;
                    stopAnyCalls();
                    break;
                // Ringing marks the phone busy without touching running calls, so incoming P2P
                // sessions are refused while the GSM phone rings.
                case TelephonyManager.CALL_STATE_RINGING:
                    phoneBusy = true;
                    break;
                // On return to idle, local access is checked before auto verification. If both
                // flags were set, only the local access end is handled now, and the auto-verify
                // flag waits for the next idle.
                case TelephonyManager.CALL_STATE_IDLE:
                    phoneBusy = false;
                    phoneControl.setPhoneIdle(true);

                    if (localAccessCallPending) {
                        phoneControl.onLocalAccessCallEnded();
                        localAccessCallPending = false;
                    }
                    // Request verification code from register server
                    else if (autoVerifyCallPending) {
                        AppLog.debug("APPCOMCTRL", ">>>>>>> Auto Verify Call ended <<<<<<");
                        // requestVerificationCode runs under the library lock, and the finally
                        // block releases the lock even if the request throws. The flag is cleared
                        // only after the request returns.
                        CLock.getInstance().myLock();
                        try {
                            userControl.requestVerificationCode(autoVerifyNumber);
                        }
                        finally {
                            CLock.getInstance().myUnlock();
                        }
                        autoVerifyCallPending = false;
                    }
                    break;
            }

            // Runs for every state, including those the switch ignores; in those cases phoneBusy
            // keeps its old value and is broadcast again.
            setPhoneBusy(phoneBusy);

            Tracer.trace(this, "PhoneStateListener.onCallStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s", state, incomingNumber, Boolean.toString(phoneBusy));
        }
    };

    private Context context;
    private String ownNumber;
    private BroadcastSubscriptionManager subscriptionManager;
    SharedPreferences anonymousCallerIdPrefs;

    /**
     * The receivers and the phone state listener are live once the constructor returns. They use
     * userControl, phoneControl and configStorage, which only initialize() sets, so initialize must
     * run before any of them fire.
     */
    public AppCommunicationControl(Context context, String ownNumber) {
        this.context = context;
        this.ownNumber = ownNumber;

        // registerBroadcastReceivers only adds subscriptions to the manager; register() then
        // activates the whole set at once.
        subscriptionManager = new BroadcastSubscriptionManager(context);
        registerBroadcastReceivers(subscriptionManager);
        subscriptionManager.register();
        registerPhoneStateListener();

        // Private preferences whose "Allowed" key is read by checkCallerIdBeforeCall to decide
        // whether calling without a caller id needs a dialog.
        anonymousCallerIdPrefs = context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE);
    }

    /**
     * requestLocalAccess calls this when phoneControl reports calling code -1 and then reads the
     * calling code again, so the SIM operator code must reach LocalAccess before that second read.
     */
    private void updateImsiOperatorCode() {
        LocalAccess.getInstance().SetSIMImsiOperatorCode(phoneControl.getImsiOperatorCode());
    }

    /**
     * Starts a phone-to-phone call from callerId (first leg) to phoneNumber (second leg) only if
     * both are non-empty and differ. For example, callerId "555" and phoneNumber "555" start
     * nothing and give the user no message.
     */
    private void startCallBackIfValid(Context context, String phoneNumber, String callerId) {
        if (callerId != null && phoneNumber != null && callerId.length() != 0 && phoneNumber.length() != 0 && !callerId.equals(phoneNumber)) {
            startPhone2PhoneCall(callerId, phoneNumber);
        }
    }

    /**
     * Until the local access wizard is marked complete, the call is handed to
     * LocalAccessWizardFragment, which receives the number and name as the "phonenumber" and
     * "name" arguments. Once the wizard is complete, the number is stored and requested directly.
     */
    private void startCallFromWizard(Context contextToUse, String phoneNumberToUse, String name) {
        if (!LocalAccess.getInstance().GetWizardCompleted()) {
            try {
                // The context must be a FragmentActivity for the wizard to open. Any other context
                // fails this cast, and the request is dropped with only a debug log.
                FragmentActivity fragmentActivity = (FragmentActivity) contextToUse;

                Fragment fragment = new LocalAccessWizardFragment();
                Bundle args = new Bundle();
                args.putString("phonenumber", phoneNumberToUse);
                args.putString("name", name);
                fragment.setArguments(args);

                FragmentTransaction trans = fragmentActivity.getSupportFragmentManager().beginTransaction();
                // The tag and the back-stack name are both the fragment's class name, so the entry
                // can later be found with findFragmentByTag using the back-stack entry's name.
                trans.replace(R.id.main_pane, fragment, fragment.getClass().getName());
                trans.addToBackStack(fragment.getClass().getName());
                trans.commit();
            } catch (ClassCastException cce) {
                AppLog.debug("CONTROL", "Can't get the fragment manager with this");
            }
        } else {
            storeActiveLocalAccessNumber(phoneNumberToUse, name);
            requestLocalAccess(phoneNumberToUse);
        }
    }

    /**
     * Catching Throwable keeps a missing telephony permission or service from breaking
     * construction. The flag then stays false, so the later call from initialize tries again.
     */
    private void registerPhoneStateListener() {
        try {
            if (!phoneListenerRegistered) {
                TelephonyManager phoneManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                phoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                phoneListenerRegistered = true;
            }
        } catch (Throwable t) {
            AppLog.exception("MobileVoip", "", t);
        }
    }

    /**
     * Saves the number and name being dialed through local access into the preferences of the
     * current activity, or of the previous one if none is current. With neither activity, nothing
     * is stored.
     */
    private void storeActiveLocalAccessNumber(String number, String name) {

        Activity baseActivity = BaseActivity.current;
        if (baseActivity == null) {
            baseActivity = BaseActivity.previous;
        }

        if (baseActivity == null) {
            return;
        }

        // getPreferences is scoped to the activity's class, so the values land in different files
        // depending on which activity is current at the time.
        SharedPreferences localAccessPreferences = baseActivity.getPreferences(Context.MODE_PRIVATE);
        if (localAccessPreferences != null) {
            AppLog.debug("LOCALACCESS", "storeRunningLocalAccessNumber() > number: " + number + ", name: " + name);
            SharedPreferences.Editor ed = localAccessPreferences.edit();
            ed.putString("ActiveLocalAccessNumber", number);
            ed.putString("ActiveLocalAccessName", name);
            // commit writes the values synchronously on the calling thread.
            ed.commit();
        }
    }

    /**
     * Persisted immediately, so sendSms's missing-caller-id dialog is not shown again after a
     * restart.
     */
    private void setSmsWarned() {
        smsWarned = true;
        configStorage.putBoolean("smswarned", true);
    }

    /**
     * Inserts the pending call log right away, without charge data, under the library lock. End,
     * stopCall, onAudioDeviceStopped and the Wait_For_Charge broadcast all call it; with no
     * pending entry it only logs.
     */
    private void waitForCharge() {
        if (callLog != null) {
            AppLog.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] waitForCharge -> mCallLog: nr: " + callLog.number + ", date: " + callLog.date.toString());
            CLock.getInstance().myLock();
            try {
                // Passing the field itself makes processCallLog's identity check pass, so the
                // entry present at this moment is the one inserted.
                processCallLog(callLog);
            } finally {
                CLock.getInstance().myUnlock();
            }
        } else {
            AppLog.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] waitForCharge -> mCallLog is NULL!");
        }
    }

    /**
     * Ends the call shown on the call screen, so the UI runs its own end logic. It acts only while
     * a CallActivity instance exists, and fragmentTag is used only for logging.
     */
    private void stopActiveCall(String fragmentTag) {
        AppLog.debug("CONTROL", "StopActiveCall -> FragmentTag: " + fragmentTag);
        if (CallActivity.instance != null) {
            BaseActivity baseActivity = BaseActivity.current;
            if (baseActivity == null) {
                baseActivity = BaseActivity.previous;
            }
            try {
                AppLog.debug("CONTROL", "App is beeing shown");
                final BaseActivity activity = baseActivity;
                // The work is posted to the UI thread because it touches fragment managers and may
                // open the call screen. A failure to post is caught and logged, so it does not
                // reach the library callback that called in.
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean inForeground = isAppInForeground(activity);
                        BaseFragment fragment = null;
                        Class<?> fragmentClass = null;
                        // In the foreground, the call screen is shown if it is not already, and
                        // the fragment on top of CallActivity's back stack is taken as the one
                        // that owns the call.
                        if (inForeground) {
                            AppLog.debug("CONTROL", "App is on foreground, show call activity");
                            if (!(activity instanceof CallActivity) && !BaseActivity.isCallScreenShown()) {
                                activity.showCallScreen();
                            }
                            FragmentManager supportFragmentManager = CallActivity.instance.getSupportFragmentManager();
                            if (supportFragmentManager.getBackStackEntryCount() > 0) {
                                // Looks the fragment up by tag using the name of the top
                                // back-stack entry. This works when entries are added with the
                                // class name as both tag and name.
                                fragment = (BaseFragment) supportFragmentManager.findFragmentByTag(supportFragmentManager.getBackStackEntryAt(supportFragmentManager.getBackStackEntryCount() - 1).getName());
                                if (fragment != null) {
                                    fragmentClass = fragment.getClass();
                                }
                            }
                        } else {
                            AppLog.debug("CONTROL", "App is on background, show call activity");
                        }
                        // Falls back to CallActivity's currentFragment when the back stack gave
                        // nothing; this also covers the background case.
                        if (fragment == null) {
                            BaseFragment currentFragment = CallActivity.instance.currentFragment;
                            if (currentFragment != null) {
                                fragmentClass = currentFragment.getClass();
                                fragment = currentFragment;
                            }
                        }
                        if (fragment != null) {
                            // Classes are compared exactly, so endCall runs only on
                            // VoipCallFragment and CallBackFragment themselves; other fragments
                            // are left alone.
                            if (fragmentClass == VoipCallFragment.class) {
                                ((VoipCallFragment) fragment).endCall();
                            } else if (fragmentClass == CallBackFragment.class) {
                                ((CallBackFragment) fragment).endCall();
                            }
                        } else if (!inForeground) {
                            // With no fragment and the app in the background, the call is ended
                            // through CallDispatcher using the captured activity. In the
                            // foreground with no fragment, nothing is ended here.
                            AppLog.debug("CONTROL", "App is not beeing shown, just stop the call");
                            CallDispatcher.getInstance().endCall(activity);
                        }
                    }
                });
            } catch (Throwable t) {
                AppLog.exception("MobileVoip", "", t);
            }
        }
    }

    private void createCallLog(Date date, String number, String name) {
        callLog = new CallLogEntry(date, number, name);
    }

    /**
     * Removes the bound service's foreground notification; passing true removes it from the
     * notification shade too. It is called when a P2P session returns to idle, and does nothing
     * when no service is bound.
     */
    private void stopForegroundNotification() {
        BaseActivity baseActivity = BaseActivity.current;
        if (baseActivity == null) {
            baseActivity = BaseActivity.previous;
        }
        if (baseActivity != null && baseActivity.getServiceConnector().isBound()) {
            baseActivity.getServiceConnector().getService().stopForeground(true);
        }
    }

    /**
     * Generates the verification app id and stores it under "VerificationAppIdentity" in the
     * configuration storage.
     */
    private void generateVerificationAppId() {

        // Only element 0 of the generated list is logged and stored.
        final ArrayList<String> hash = new AppIdGenerator(context).generate();

        AppLog.debug("APPCOMM", "[AppCommunicationControl::GenerateVerificationAppId] VerificationAppId: " + hash.get(0));
        configStorage.putString("VerificationAppIdentity", hash.get(0));
    }

    /**
     * Posts the ongoing call-back notification as the bound service's foreground notification,
     * with id 2. Its end button broadcasts the End_CallBack action, which
     * registerBroadcastReceivers routes to endCallBack.
     */
    private void showCallBackNotification(Context context, String aSideNumber, String bSideNumber, Date start) {

        // When clicked, send a broadcast that we have canceled the call back
        Intent endIntent = new Intent("MobibleVoipApplication_Broadcast_End_CallBack");

        // Tapping the notification reopens CallActivity with "activecall" set. SINGLE_TOP reuses
        // an instance already on top instead of stacking another.
        Intent runningAppIntent = new Intent(context, CallActivity.class);
        runningAppIntent.putExtra("activecall", true);
        runningAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent onPress = PendingIntent.getActivity(context, 0, runningAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Notification channels exist only from Android O onward; on older versions
        // NotificationCompat ignores the empty id.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannelId() : "";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        mBuilder.setContentTitle(context.getResources().getString(R.string.hello));
        mBuilder.setContentText(aSideNumber + " - " + bSideNumber);

        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);
        mBuilder.setOnlyAlertOnce(true);

        // The end action uses request code 1, like the active-call notification, but the two
        // intents have different actions, so their PendingIntents stay distinct. FLAG_ONE_SHOT
        // lets each one fire only once.
        mBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp
                , context.getResources().getString(R.string.LayoutCall_BTN_endcall)
                , PendingIntent.getBroadcast(context, 1, endIntent, PendingIntent.FLAG_ONE_SHOT)));

        mBuilder.setContentIntent(onPress);
        mBuilder.setPriority(Notification.PRIORITY_MAX);

        // With a start time, the notification shows a chronometer running from that instant. With
        // null, it shows no time.
        mBuilder.setWhen(0L);
        if (start != null) {
            mBuilder.setWhen(start.getTime());
            mBuilder.setUsesChronometer(true);
        }

        Notification notification = mBuilder.build();
        BaseActivity baseActivity = BaseActivity.current;
        if (baseActivity == null) {
            baseActivity = BaseActivity.previous;
        }
        // Without a current or previous activity that has a bound service, the notification is
        // built but never shown, and nothing is logged.
        if (baseActivity != null && baseActivity.getServiceConnector().isBound()) {
            baseActivity.getServiceConnector().getService().startForeground(2, notification);
        }
    }

    /**
     * Posts or replaces the active VoIP call notification, with id 1. startCall calls it with no
     * start time, and Connected calls it again with the connect time, so the same notification
     * gains a chronometer once the call connects.
     */
    private void showActiveCallNotification(final Context context, final String phoneNumber, final Date start) {

        AppLog.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] createActiveCallNotification -> BROADCAST_END_CALL ");

        // When clicked, send a broadcast that we have canceled the call
        Intent endIntent = new Intent("MobibleVoipApplication_Broadcast_End_Call");

        // When clicked, open the call screen
        Intent runningAppIntent = new Intent(context, CallActivity.class);
        // Same SINGLE_TOP reopen behaviour as the call-back notification. The end button here
        // broadcasts End_Call, which registerBroadcastReceivers routes to stopCall.
        runningAppIntent.putExtra("activecall", true);
        runningAppIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent onPress = PendingIntent.getActivity(context, 0, runningAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationChannelId() : "";
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        mBuilder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        mBuilder.setContentTitle(context.getResources().getString(R.string.hello));
        mBuilder.setContentText(phoneNumber);

        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(false);
        mBuilder.setOnlyAlertOnce(true);

        mBuilder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp
                , context.getResources().getString(R.string.LayoutCall_BTN_endcall)
                , PendingIntent.getBroadcast(context, 1, endIntent, PendingIntent.FLAG_ONE_SHOT)));

        mBuilder.setContentIntent(onPress);
        mBuilder.setPriority(Notification.PRIORITY_MAX);

        mBuilder.setWhen(0L);
        if (start != null) {
            mBuilder.setWhen(start.getTime());
            mBuilder.setUsesChronometer(true);
        }

        // Building and posting are wrapped so that a failure is logged instead of propagating into
        // Connected or startCall.
        try {
            Notification notification = mBuilder.build();
            BaseActivity baseActivity = BaseActivity.current;
            if (baseActivity == null) {
                baseActivity = BaseActivity.previous;
            }

            if (baseActivity != null && baseActivity.getServiceConnector().isBound()) {
                baseActivity.getServiceConnector().getService().startForeground(1, notification);
            } else {
                AppLog.error("APPCOM", "[" + getClass().getName() + "] > createActiveCallNotification() ->  Activity: " + (baseActivity == null ? "NULL" : baseActivity) + " or Service is not bound!");
            }
        } catch (Throwable t) {
            AppLog.exception("MobileVoip", "", t);
        }
    }

    /**
     * Creates the "call_service" channel on every call. Creating an existing channel again can
     * change only its name and description, so IMPORTANCE_NONE and the lock-screen privacy come
     * from the first creation.
     */
    private String createNotificationChannelId() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("call_service", "My Background Service", NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return "call_service";
    }

    /**
     * Maps the account currency code case-insensitively; for example, "eur" gives the euro sign.
     * An unknown code caches "", which the emptiness check treats as unset, so the account is
     * queried again on each later call.
     */
    private String getCurrencySymbol() {
        String symbol = currencySymbol;
        if (symbol == null || symbol.length() == 0) {
            String currency = UserAccount.getInstance().GetCurrency();
            Tracer.trace(this, "GetCurrency = %s", currency);
            if (currency.compareToIgnoreCase("EUR") == 0) {
                currencySymbol = "\u20ac";
            } else if (currency.compareToIgnoreCase("GBP") == 0) {
                currencySymbol = "\u00a3";
            } else if (currency.compareToIgnoreCase("USD") == 0) {
                currencySymbol = "$";
            } else {
                currencySymbol = "";
            }
        }
        return currencySymbol;
    }

    /**
     * Logs finished P2P call sessions. Accepted ones, including those taken on another device, get
     * type 1; missed and rejected ones get type 3. Other results and non-call session types write
     * nothing.
     */
    private void insertCallLog(IP2P.SessionType sessionType, String remoteNumber, String remoteName, IP2P.SessionResult sessionResult) {
        AppLog.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] insertCallLog()");

        BaseActivity baseActivity = BaseActivity.current;
        if (baseActivity == null) {
            baseActivity = BaseActivity.previous;
        }

        // A missing call-log permission only triggers a permission request (code 9, on Android M
        // and later, and only with an activity). The insert below still runs in the same call.
        if (context != null && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)) {
            AppLog.error("PERMISSION", "[" + AppCommunicationControl.class.getName() + "] insertCallLog() -> We've not been granted the WRITE_CALL_LOG permission");
            if (baseActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(baseActivity
                        , new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}
                        , 9);
            }
        }

        if (sessionType == IP2P.SessionType.sessionTypeCall) {
            switch (sessionResult) {
                case Accepted:
                case AcceptedOtherDevice:
                    callLogRepository.insert(new Date(), 1, ownNumber, remoteNumber, remoteName, null, null);
                    break;

                case Missed:
                    callLogRepository.insert(new Date(), 3, ownNumber, remoteNumber, remoteName, null, null);
                    break;

                case Reject:
                    callLogRepository.insert(new Date(), 3, ownNumber, remoteNumber, remoteName, null, null);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns true only if a running process whose name equals the package name has foreground
     * importance. A null process list counts as background.
     */
    private boolean isAppInForeground(Context context) {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the pending log entry from the current party. The date is the connect time if the
     * call connected, otherwise now. If the call never connected and the number is null, any
     * earlier pending entry is left as it is.
     */
    private void prepareCallLog() {
        AppLog.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > prepareCallLog() -> mCallStartTime: " + callStartTime);
        Date startTime = callStartTime;
        if (startTime != null) {
            // Callers run this before setCallParty("", null), because after that the number would
            // be empty and processCallLog would discard the entry.
            createCallLog(startTime, getPhoneNumber(), getCallerName());
        } else {
            String number = getPhoneNumber();
            if (number != null) {
                createCallLog(new Date(), number, getCallerName());
            }
        }
    }

    /**
     * Inserts only when logEntry is still the pending entry and no insert is under way. An entry
     * with an empty number is dropped. In both cases, the pending entry and callStartTime are then
     * cleared.
     */
    private void processCallLog(CallLogEntry logEntry) {
        AppLog.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] processCallLog");
        CallLogEntry entry = callLog;
        if (entry == logEntry && !insertingCallLog) {
            insertingCallLog = true;
            if (entry != null && !entry.number.isEmpty()) {
                // No charge or duration is written here; processPostponedCallLog is the path that
                // records them.
                callLogRepository.insert(callLog.date, 2, ownNumber, callLog.number, callLog.name, null, null);
            } else {
                AppLog.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] mCallLog is not valid!");
            }
            callLog = null;
            callStartTime = null;
            insertingCallLog = false;
        } else {
            Tracer.trace(this, "processCallLog - No Call log to insert");
        }
    }

    /**
     * Inserts the pending entry together with the total charge and duration from TotalCharge. If
     * waitForCharge already consumed the entry, the charge is only traced. Unlike processCallLog,
     * this leaves callStartTime set.
     */
    private void processPostponedCallLog(long lChargeMicroCents, long lDurationMs) {
        AppLog.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] processPostponedCallLog()");
        CallLogEntry entry = callLog;
        if (entry != null && !insertingCallLog) {
            insertingCallLog = true;
            callLogRepository.insert(entry.date, 2, ownNumber, entry.number, entry.name, lChargeMicroCents, lDurationMs);
            callLog = null;
            insertingCallLog = false;
        } else {
            Tracer.trace(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d, m_bInsertingCallLog: %s, mCallLog: %s", lChargeMicroCents, lDurationMs, insertingCallLog, callLog);
        }
    }

    /**
     * Records the change in EventHistory and broadcasts it under the PHONE_BUSY action and extra,
     * so screens can show whether the GSM phone is in use.
     */
    private void setPhoneBusy(boolean busy) {

        Tracer.trace(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(busy));
        EventHistory.instance.add(EventHistory.Category.Phone, busy ? "Phone is busy" : "Phone is not busy");

        phoneBusy = busy;

        Intent bCastIntent = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");
        bCastIntent.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", busy);
        context.sendBroadcast(bCastIntent);
    }

    /**
     * Shows a push message as a dialog, unless its kind is suppressed or the notifications list is
     * already open. If the user opens the message, the intent's extras travel on in the
     * Switch_to_View broadcast.
     */
    public void showPushNotificationDialog(final Intent intent) {
        String sTitle = intent.getStringExtra("Title");
        String sContent = intent.getStringExtra("Content");
        String sButtonText = intent.getStringExtra("Button");
        String sViewType = intent.getStringExtra("ViewType");
        PushNotificationViewType eViewType = PushNotificationViewType.Unknown;
        String sMessageStatusId = intent.getStringExtra("MessageStatusId");
        String sMessageStatusCreated = intent.getStringExtra("MessageStatusCreated");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the system notification with id 112 before the dialog is shown.
        notificationManager.cancel(112);

        // A missing "Title" falls back to "Subject", and a missing button text becomes "OK".
        if (sTitle == null || sTitle.isEmpty()) {
            sTitle = intent.getStringExtra("Subject");
        }
        if (sButtonText == null || sButtonText.isEmpty()) {
            sButtonText = "OK";
        }
        if (sViewType != null) {
            eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
        }

        // If either status extra fails to parse, the created time becomes 0 while the id keeps any
        // value already parsed. For example, id "42" with created "x" gives 42 and 0. A bad id
        // leaves 0, which the OK handler treats as no message to mark.
        int iMessageStatusId = 0;
        long lMessageStatusCreated;
        try {
            iMessageStatusId = Integer.parseInt(sMessageStatusId);
            lMessageStatusCreated = Long.parseLong(sMessageStatusCreated);
        } catch (Throwable t) {
            AppLog.exception("APPCOM", "Failed to convert message status info, error: ", t);
            lMessageStatusCreated = 0L;
        }

        final int messageId = iMessageStatusId;
        final long messageCreated = lMessageStatusCreated;

        // Login and Register prompts are dropped for a user who is already logged on. TopUp
        // prompts are dropped when the top-up feature is off.
        switch (eViewType) {
            case Login:
            case Register:
                if (userControl.getUserState() == IUserAccount.UserState.LoggedOn) {
                    AppLog.debug("APPCOMM", ">>> SHOW DIALOG -> DENIED!!");
                    return;
                }
                break;
            case TopUp:
                boolean isTopUpAllowed = MobileApplication.instance.features.isEnabled(Features.Feature.show_mobile_top_up);
                if (!isTopUpAllowed) {
                    AppLog.debug("APPCOMM", ">>> SHOW DIALOG -> DENIED!! -> isTopUpAllowed: " + isTopUpAllowed);
                    return;
                }
                break;
            default:
                break;
        }

        BaseActivity baseActivity = BaseActivity.current;
        if (baseActivity == null) {
            baseActivity = BaseActivity.previous;
        }

        AppLog.debug("APPCOMM", ">>> SHOW DIALOG -> sTitle: " + sTitle.replace("%", "%%") + ", sButtonText: " + sButtonText + ", sContent: " + sContent.replace("%", "%%") + ", eViewType: " + eViewType + " <<<");
        if (baseActivity != null && MobileApplication.instance != null) {
            try {
                String currentFragment = baseActivity.getCurrentFragmentName();
                AppLog.debug("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] current fragment: " + currentFragment);

                // With the notifications list on screen, no dialog is shown. Instead, the list is
                // told through a broadcast carrying the push extras plus Hide=true; those extras
                // are also written into the incoming intent.
                if (currentFragment.contentEquals(NotificationsFragment.class.getName())) {
                    Intent completedIntent = new Intent("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List");

                    intent.putExtra("Hide", true);
                    completedIntent.putExtras(intent);
                    context.sendBroadcast(completedIntent);
                    return;
                }
            } catch (Exception e) {
                AppLog.error("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] PushMessages Task error: " + e.getMessage());
            }
        }

        // userControl.showDialog takes the title, the message, a positive button and a negative
        // button.
        userControl.showDialog(sTitle, sContent
                , new Dialog.Button(sButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (MobileApplication.instance != null) {
                            // Only a positive status id marks the matching NotiboxMessage as
                            // Opened. Its other fields are placeholders built here, with New as
                            // the prior status.
                            if (messageId > 0) {
                                NotiboxMessage tmpMessage = new NotiboxMessage(messageCreated, messageId, "", System.currentTimeMillis(), IUserAccount.OutboxStatus.New.getId(), "");
                                MobileApplication.instance.userControl.setNotiboxMessageStatus(tmpMessage, IUserAccount.OutboxStatus.Opened);
                            }

                            MobileApplication.instance.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_Notifications),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened),
                                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L);

                            MobileApplication.instance.getAnalytics().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened));
                        }

                        // Hands the push extras to the Switch_to_View receiver, which opens the
                        // screen named by ViewType.
                        Intent bCastIntent = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
                        bCastIntent.putExtras(intent);
                        context.sendBroadcast(bCastIntent);
                    }
                })
                , new Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MobileApplication application = MobileApplication.instance;
                        if (application != null) {
                            application.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_Notifications),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored),
                                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                    1L);

                            MobileApplication.instance.getAnalytics().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored));
                        }
                    }
                })
        );
    }

    /**
     * Passes the number to LocalAccess while holding the library lock.
     */
    public void setOwnNumber(String phoneNumber) {
        CLock.getInstance().myLock();

        LocalAccess.getInstance().SetOwnNumber(phoneNumber);

        CLock.getInstance().myUnlock();
    }

    public void setCallMode(int callMode) {
        this.callMode = callMode;
    }

    /**
     * Called when the charge updates during call.
     */
    @Override
    public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval) {
        // Traces the raw values: both charges in micro cents, and the tariff interval.
        Tracer.trace(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
        EventHistory.instance.add(EventHistory.Category.VoipOut, String.format(Locale.US, "Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", lSetupCharge, lTariff, iTariffInterval));

        // Both values are formatted once here, kept for getChargeText and getSetupChargeText, and
        // also broadcast together.
        chargeText = formatCharge(lTariff, iTariffInterval);
        setupChargeText = formatSetupCharge(lSetupCharge);

        Intent bCastIntent = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
        bCastIntent.putExtra("solredor.MobileVoip.Value.CHARGE", chargeText);
        bCastIntent.putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", setupChargeText);
        context.sendBroadcast(bCastIntent);
    }

    /**
     * Is called when a call actually connects.
     */
    @Override
    public void Connected(int iSystemReference) {

        // callStartTime is set before the state change, so anything reacting to the Connected
        // broadcast can already read getCallStartTime. The notification is then posted again with
        // its chronometer starting at that time.
        Tracer.trace(this, "Connected - iSystemReference=%d", iSystemReference);
        EventHistory.instance.add(EventHistory.Category.VCCB, "Call connected");
        callStartTime = new Date();
        setCallState(CallState.Connected);
        showActiveCallNotification(context, phoneNumber, callStartTime);
    }

    /**
     * Stops any current monitor first, then creates a new one only if both timeouts are non-zero.
     * For example, (3000, 0) leaves no monitor, so later calls get no disruption reporting.
     */
    public void startUdpMonitor(int idleTimeoutMs, int pendingTimeoutMs) {

        CLock.getInstance().myLock();
        try {
            UdpDisruptionMonitor monitor = udpMonitor;
            if (monitor != null) {
                monitor.stop();
                udpMonitor = null;
            }
            if (idleTimeoutMs != 0 && pendingTimeoutMs != 0) {
                udpMonitor = new UdpDisruptionMonitor(idleTimeoutMs, pendingTimeoutMs);
            }
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Display the caller id chooser dialog.
     */
    void showCallerIdChooser(ArrayList<String> callerIds, final CallerIdListener listener, final String message, final String title, final Context context, final String sameNumberMessage) {

        // Lists the given caller ids plus a trailing "Not listed" entry, which is appended to the
        // caller's own list. Picking a real id calls the listener with isNew false. "Not listed",
        // or a null or empty list, shows the hint dialog whose add button broadcasts
        // CALLERID_REQUESTED.
        if (callerIds != null && callerIds.size() > 0) {
            if (callerIds.size() == 0) {
                userControl.showDialog(this.context.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber)
                        , sameNumberMessage
                        , new Dialog.Button(this.context.getResources().getString(R.string.Global_ButtonTextAddNow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent callerIdIntent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                AppCommunicationControl.this.context.sendBroadcast(callerIdIntent);
                            }
                        })
                        , new Dialog.Button(this.context.getResources().getString(R.string.Global_ButtonTextLater), null)
                );
            } else {
                // the last entry lets the user add a caller id
                callerIds.add("Not listed");

                // Snapshot of the list including the added entry, so the click handler's index
                // maps directly to a string. For example, ids ["A","B"] give three items, and
                // index 2 is "Not listed".
                final String[] items = new String[callerIds.size()];
                callerIds.toArray(items);

                // Uses the context passed in, themed with AlertDialogCustom, while the other
                // dialogs here go through userControl.
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                builder.setTitle(title);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (item < items.length - 1) {
                            if (listener != null) {
                                listener.onCallerIdSelected(items[item], false);
                            }
                        } else {
                            userControl.showDialog(AppCommunicationControl.this.context.getResources().getString(R.string.Global_DialogTitleHint)
                                    , message
                                    , new Dialog.Button(AppCommunicationControl.this.context.getResources().getString(R.string.Global_ButtonTextAddNow), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent callerIdIntent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                            AppCommunicationControl.this.context.sendBroadcast(callerIdIntent);
                                        }
                                    })
                                    , new Dialog.Button(AppCommunicationControl.this.context.getResources().getString(R.string.Global_ButtonTextLater), null)
                            );
                        }
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            userControl.showDialog(this.context.getResources().getString(R.string.Global_DialogTitleHint)
                    , message
                    , new Dialog.Button(this.context.getResources().getString(R.string.Global_ButtonTextAddNow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent callerIdIntent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                            AppCommunicationControl.this.context.sendBroadcast(callerIdIntent);
                        }
                    })
                    , new Dialog.Button(this.context.getResources().getString(R.string.Global_ButtonTextLater), null)
            );
        }
    }

    /**
     * Fills smsStats from the library. The single-element arrays act as out-parameters that
     * Sms.SmsInfo writes into.
     */
    public void getSmsInfo(String destination, int messageLen, SmsInfo smsStats) {

        int[] numberofmessages = new int[1];
        int[] charactersleftinmessage = new int[1];
        int[] bytesleftinmessage = new int[1];
        int[] charactersperbyte = new int[1];

        Sms.getInstance().SmsInfo(destination, messageLen, numberofmessages, charactersleftinmessage, bytesleftinmessage, charactersperbyte);

        smsStats.messageCount = numberofmessages[0];
        smsStats.charactersLeft = charactersleftinmessage[0];
        smsStats.bytesLeft = bytesleftinmessage[0];
        smsStats.charactersPerByte = charactersperbyte[0];
    }

    /**
     * Called from call manager when the call has ended.
     *
     * @param iSystemReference the call reference.
     * @param iEndCause        the end reason code.
     */
    @Override
    public void End(int iSystemReference, int iEndCause, String sInfo) {

        Tracer.trace(this, "End - iSystemReference=%d, iEndCause=%d, sInfo='%s'", iSystemReference, iEndCause, sInfo);
        // Built first, while phoneNumber still holds the remote party; the next line clears it.
        prepareCallLog();

        setCallParty("", null);
        setCallMode(0);

        EventHistory history = EventHistory.instance;
        history.add(EventHistory.Category.VCCB, "Call end, cause=" + iEndCause);
        chargeText = "";

        // Cause 2 gets the busy tone; every other cause gets the end tone.
        if (iEndCause == 2) { // 2 = Busy
            ringtoneControl.playBusyTone();
        }
        else {
            ringtoneControl.playEndTone();
        }

        // Causes without a case below, such as 6 or 14, keep this Unknown label and show no
        // message.
        String sEndCause = "Unknown (" + iEndCause + ")";
        String endCauseResult;

        switch (iEndCause) {
            case 1:
                sEndCause = "Normal (" + iEndCause + ")";
                endCauseResult = null;
                break;
            case 2:
                sEndCause = "Busy (" + iEndCause + ")";
                endCauseResult = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
                break;
            case 3:
                sEndCause = "NoAnswer (" + iEndCause + ")";
                endCauseResult = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
                break;
            case 4:
                sEndCause = "SystemFailure (" + iEndCause + ")";
                endCauseResult = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 5:
                sEndCause = "ExternalProtocolCause (" + iEndCause + ")";
                endCauseResult = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 7:
                sEndCause = "BalanceTooLow (" + iEndCause + ")";
                // handleLowBalance returning false means it did not deal with the low balance
                // itself, so the buy-credit text is shown instead. When it returns true, no
                // message follows.
                if (!userControl.handleLowBalance()) {
                    endCauseResult = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
                    break;
                }
                endCauseResult = null;
                break;
            case 8:
            case 9:
                sEndCause = "InvalidNumber (" + iEndCause + ")";
                endCauseResult = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
                break;
            case 10:
                sEndCause = "ServiceNotAllowdForThisLabel (" + iEndCause + ")";
                endCauseResult = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 11:
                sEndCause = "SIP_Unauthorized (" + iEndCause + ")";
                endCauseResult = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized));
                break;
            case 12:
                sEndCause = "SIP_PaymentRequired (" + iEndCause + ")";
                endCauseResult = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired));
                break;
            case 13:
                sEndCause = "SIP_Unspecified_Error (" + iEndCause + ")";
                endCauseResult = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error));
                break;
            case 16: // Call Timeout
                sEndCause = "Timeout (" + iEndCause + ")";
                endCauseResult = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 17: // Network failure
                sEndCause = "NetworkFailure (" + iEndCause + ")";
                endCauseResult = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            default:
                endCauseResult = null;
                break;
        }

        // Cause 1, cause 7 when it was handled, and unlisted causes end without a message. The
        // others show their text under the Call_Failed header, both passed through
        // ErrorServerInfo.
        if (endCauseResult != null) {
            userControl.showMessage(ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed)), endCauseResult, Toast.LENGTH_LONG, Gravity.CENTER);
        }

        if (MobileApplication.instance != null) {
            String manufacturer = Build.MANUFACTURER, model = Build.MODEL;
            String label;
            // A system failure (4) labels the analytics event with the device maker and model.
            // Other causes use the total-clicks label.
            if (iEndCause == 4) {
                label = "Device: " + manufacturer.toUpperCase() + " " + model;
            } else {
                label = context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);
            }

            MobileApplication.instance.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                    context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause,
                    label,
                    1L);

            MobileApplication.instance.getAnalytics().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                    context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause);

            Tracer.trace(this, "End -> sEndCause = %s, sEventLabel = %s", sEndCause, label);
            history.add(EventHistory.Category.Phone, String.format(Locale.US, "End -> sEndCause = %s, sEventLabel = %s", sEndCause, label));
        }

        RemoteLog.log("CallEnded", "[End] Call ended -> sEndCause: " + sEndCause + ", Reason: " + endCauseResult);
        // Moving to Ended records the cause. If the call was active, this also runs the
        // end-of-call cleanup in setCurrentCallState, including ending the call screen's call.
        setCurrentCallState(CallState.Ended, iEndCause);

        disruptionNotifier.onCallStopped();

        AppLog.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] End() > Remote Call is ended -> waitForCharge()");
        // Inserts the entry prepared at the start of this method, without charge data.
        waitForCharge();

        // Causes 4, 5, 16 and 17 start a diagnostics run after all other handling. For 16, the
        // library's info text is included in the reason.
        switch (iEndCause) {
            case 4:
                MobileApplication.instance.startDiagnostics("EndCause: SystemFailure (4)", null, false, null);
                break;
            case 5:
                MobileApplication.instance.startDiagnostics("EndCause: ExternalProtocolCause (5)", null, false, null);
                break;
            case 16:
                MobileApplication.instance.startDiagnostics("EndCause: Timeout (16) <" + sInfo + ">", null, false, null);
                break;
            case 17:
                MobileApplication.instance.startDiagnostics("EndCause: NetworkFailure (17)", null, false, null);
                break;
        }
    }

    /**
     * Places a native GSM call to number. Once the call is started, autoVerifyCallPending makes
     * the next idle phone state request the verification code for that number.
     */
    public void startAutoVerificationCall(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(String.format(Locale.US, "tel:%s", number)));

        if (BaseActivity.canHandleIntent(context, intent)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                        AppLog.error("PERMISSION", "[" + getClass().getName() + "] startAutoVerify() -> We've not been granted the CALL_PHONE permission");
                        // Without CALL_PHONE on Android M and later, the permission is requested
                        // (code 7) and the call is not placed. Nothing here retries it after the
                        // permission is granted.
                        ActivityCompat.requestPermissions(BaseActivity.current, new String[]{Manifest.permission.CALL_PHONE}, 7);
                        return;
                    }
                }
                AppLog.debug("APPCOMCTRL", "[StartAutoVerificationCall] Start Call, using " + number + " to verify SIM number");
                // The flag and number are set before startActivity, so the idle transition that
                // follows the call already sees them.
                autoVerifyCallPending = true;
                autoVerifyNumber = number;
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                userControl.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, 0);
            }
        } else {
            userControl.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_SHORT, 0);
        }
    }

    /**
     * Stop any active or pending calls, including P2P sessions.
     */
    protected void stopAnyCalls() {
        AppLog.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] stopAnyCalls() > state: " + getCurrentCallState());
        // Any state other than Idle, including Ended, leads to stopCall.
        if (getCurrentCallState() != CallState.Idle) {
            stopCall();
        }

        if (getP2PState() != P2PState.idle) {
            endP2PSession("Phone off hook");
        }
    }

    public boolean startCall(String phoneNumber, String name, BaseActivity fragmentActivity) {
        // ensureConnected runs before the lock is taken.
        MobileApplication.instance.ensureConnected();

        CLock.getInstance().myLock();
        activeActivity = fragmentActivity;
        try {
            // Returns false when the account may not make VoIP calls, calls are blocked, or a call
            // of any kind is in progress. Once past these checks, the method returns true even if
            // the library rejects the call; that case is reported by toast and trace.
            if (!userControl.isActionAllowed(Action.CallVoip)) {
                return false;
            }

            if (callBlocked) {
                userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                return false;
            }

            if (isCallInProgress()) {
                userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress), Toast.LENGTH_LONG, Gravity.CENTER);
                EventHistory.instance.add(EventHistory.Category.P2P, "Call block - already calling");
                return false;
            }

            // The party is set before StartCall, so the notification and the Dialing broadcast
            // carry the number.
            setCallParty(phoneNumber, name);

            int[] reference = new int[1];
            int result = CallControl.getInstance().StartCall(reference, phoneNumber);

            if (result == 0) {
                // On success, the reference is kept for stopCall and sendDtmf and the direction is
                // marked VoIPOut. The Dialing transition then blocks background work and, when a
                // monitor is configured, starts its dialing timer.
                callReference = reference[0];
                setP2PMode(CallDirection.VoIPOut);
                setCallState(CallState.Dialing);
                disruptionNotifier.onCallStarted();
                showActiveCallNotification(context, this.phoneNumber, null);
                AppLog.info("MobileVOIP", "Notification sent!");
            }
            else {
                userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);

                String sMessage = String.format(Locale.US, "StartCall - FAILED with errorcode{%d}", result);
                Tracer.trace(this, sMessage);
                AppLog.error("VPO", sMessage);
            }
        }
        finally {
            CLock.getInstance().myUnlock();
        }

        return true;
    }

    /**
     * Starts a CallBack call after the user has chosen a caller id.
     *
     * @param context     the context
     * @param phoneNumber the phone number
     * @param name        the contacts name
     */
    public void startCallBack(Context context, final String phoneNumber, final String name) {

        // The chosen caller id is passed, with the number and name, to the current activity's (or
        // else the previous one's) startCallOfType for the call-back button. If neither activity
        // exists, the choice is dropped.
        showCallerIdChooser(userControl.getCallerIds(), new CallerIdListener() {
            @Override
            public void onCallerIdSelected(String callerId, boolean isNew) {
                BaseActivity baseActivity = BaseActivity.current;
                if (baseActivity == null) {
                    baseActivity = BaseActivity.previous;
                }

                if (baseActivity != null) {
                    baseActivity.startCallOfType(R.id.fab_call_back_type, phoneNumber, name, callerId);
                }
            }
        }, context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage)
                , context.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction)
                , context
                , context.getResources().getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber));
    }

    public void setCallerIdWarned(boolean value) {
        callerIdWarned = value;
        // Persisted, so the warning stays suppressed after a restart.
        configStorage.putBoolean("calleridwarned", value);
    }

    public void startLocalAccessCall(Context context, String phoneNumber, String name) {
        // Nothing happens, not even a message, when local access is not allowed for the account.
        if (userControl.isActionAllowed(Action.LocalAccess)) {
            startCallFromWizard(context, phoneNumber, name);
        }
    }

    /**
     * Clears the pending request and maps the result to a toast. Results are grouped into failure,
     * blocked, unsupported destination, invalid number and no geo number. LowBalance goes to
     * handleLowBalance without a toast, and unlisted results show nothing.
     */
    @Override
    public void ILocalAccessResultError(int reference, ILocalAccess.ELocalAccessResult localAccessResult, String description) {
        Tracer.trace(this, "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s", reference, localAccessResult.toString(), description);

        String localAccessErrorMessage = null;
        localAccessReference = null;

        switch (localAccessResult) {
            case ServiceNotAllowdForThisLabel:
                localAccessErrorMessage = context.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
                break;

            case AllGeoNumbersInUseForThisSource:
                localAccessErrorMessage = context.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
                break;

            case GeoCallServerNotAvailable:
            case GeoCallServerRespTimeout:
            case LoginFailed:
            case QueryServerTimeout:
            case Unspecified:
            case DecodeError:
            case DecodeErrorFromQs:
            case EncodeErrorToQs:
            case MissingIE:
            case MissingMessageType:
            case NoQueryServerAvailable:
            case Unknown:
            case UnsupportedMessageType:
                localAccessErrorMessage = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;

            case MaxFreeCallsReached:
            case MaxTariffReached:
            case NotFree:
            case Blocked:
            case ConditionRed:
                localAccessErrorMessage = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
                break;

            case DestinationNotSupported:
                localAccessErrorMessage = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
                break;

            case GeoNumberNotRecognized:
            case InvalidNumber:
                localAccessErrorMessage = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
                break;

            case NoGeoNumberForThisArea:
                localAccessErrorMessage = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
                break;

            case LowBalance:
                userControl.handleLowBalance();
                break;

            default:
                break;
        }

        if (localAccessErrorMessage != null) {
            userControl.showToast(localAccessErrorMessage, Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * Places a native GSM call to the access number the server returned. localAccessCallPending
     * makes the next idle phone state notify phoneControl that the call ended.
     */
    @Override
    public void ILocalAccessResultOk(int systemReference, String localAccessDestinationNumber) {
        Tracer.trace(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", systemReference, localAccessDestinationNumber);

        EventHistory.instance.add(EventHistory.Category.Phone, String.format(Locale.US, "Action call %s", localAccessDestinationNumber));

        localAccessReference = null;

        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri phoneNumberUri = Uri.parse(String.format(Locale.US, "tel:%s", localAccessDestinationNumber));
        intent.setData(phoneNumberUri);

        if (BaseActivity.canHandleIntent(context, intent)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                        AppLog.error("PERMISSION", "[" + getClass().getName() + "] ILocalAccessResultOk() -> We've not been granted the CALL_PHONE permission");
                        // Without CALL_PHONE, the permission is requested and the returned number
                        // is discarded, so the user has to start the local access call again.
                        ActivityCompat.requestPermissions(BaseActivity.current, new String[]{Manifest.permission.CALL_PHONE}, 7);
                        return;
                    }
                }
                localAccessCallPending = true;
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                userControl.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, 0);
            }
        } else {
            userControl.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_SHORT, 0);
        }
    }

    /**
     * Forwards the per-session result to insertCallLog, which logs only call sessions.
     */
    @Override
    public void IP2PCallStatistics(IP2P.SessionType sessionType, String otherParty, String otherPartyName, IP2P.SessionResult sessionResult) {
        Tracer.trace(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s", sessionType.toString(), otherParty, otherPartyName, sessionResult.toString());
        EventHistory.instance.add(EventHistory.Category.VCCB, "IP2PCallStatistics");
        insertCallLog(sessionType, otherParty, otherPartyName, sessionResult);
    }

    /**
     * information must not be null. A non-empty text is shown as a toast, and "busy" (in any case)
     * selects the busy tone. The ended event then returns the P2P state machine to idle from any
     * non-idle state.
     */
    @Override
    public void IP2PEndSession(int systemReference, IP2P.SessionType sessionType, String otherParty, IP2P.SessionResult sessionResult, String information) {
        Tracer.trace(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s", systemReference, sessionType.toString(), otherParty, sessionResult.toString(), information);
        EventHistory.instance.add(EventHistory.Category.VCCB, "IP2PEndSession");
        if (information.compareTo("") != 0) {
            userControl.showToast(information, Toast.LENGTH_LONG, Gravity.CENTER);
        }
        if (information.equalsIgnoreCase("busy")) {
            ringtoneControl.playBusyTone();
        } else {
            ringtoneControl.playEndTone();
        }
        p2pSessionReference = systemReference;
        onP2PEvent(new SessionP2PEvent(sessionType, otherParty, information, P2PEventType.ended));
    }

    /**
     * While the GSM phone is busy, the session is ended at once with a busy result and the P2P
     * state is left untouched. Otherwise the direction, reference and other party are recorded,
     * and the incomming event starts ringing from the idle state.
     */
    @Override
    public void IP2PIncommingSession(int systemReference, IP2P.SessionType sessionType, String otherParty, String otherPartyName, String information) {
        Tracer.trace(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", systemReference, sessionType.toString(), otherParty, otherPartyName, information);
        EventHistory history = EventHistory.instance;
        history.add(EventHistory.Category.VCCB, "IP2PIncommingSession");
        if (phoneBusy) {
            history.add(EventHistory.Category.VCCB, "EndSession because Busy");
            Tracer.trace(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
            CLock.getInstance().myLock();
            P2P.getInstance().EndSession(systemReference, IP2P.CallResult.callResultBusy, "Busy");
            CLock.getInstance().myUnlock();
        } else {
            setP2PMode(CallDirection.P2PIncoming);
            p2pSessionReference = systemReference;
            p2pOtherPartyNumber = otherParty;
            p2pOtherPartyName = otherPartyName;
            onP2PEvent(new IncomingP2PEvent(sessionType, otherParty, otherPartyName, information, P2PEventType.incomming));
        }
    }

    /**
     * The accepted event moves a ringing outgoing session to connected. A call-log row with type 2
     * and no name is written as soon as the session is accepted.
     */
    @Override
    public void IP2PSessionAccepted(int systemReference, IP2P.SessionType sessionType, String otherParty, String information) {
        Tracer.trace(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", systemReference, sessionType.toString(), otherParty, information);
        EventHistory.instance.add(EventHistory.Category.VCCB, "IP2PSessionAccepted");
        p2pSessionReference = systemReference;
        onP2PEvent(new SessionP2PEvent(sessionType, otherParty, information, P2PEventType.accepted));
        callLogRepository.insert(new Date(), 2, ownNumber, otherParty, null, null, null);
    }

    /**
     * The alerting event moves a dialing or waking session to ringing and starts the ringback
     * tone.
     */
    @Override
    public void IP2PSessionAlerting(int systemReference, IP2P.SessionType sessionType, String otherParty, String information) {
        Tracer.trace(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", systemReference, sessionType.toString(), otherParty, information);
        EventHistory.instance.add(EventHistory.Category.VCCB, "IP2PSessionAlerting");
        p2pSessionReference = systemReference;
        onP2PEvent(new SessionP2PEvent(sessionType, otherParty, information, P2PEventType.alterting));
    }

    /**
     * The error tone plays before the error event returns any non-idle session to idle. The error
     * text becomes the event info.
     */
    @Override
    public void IP2PSessionError(int systemReference, IP2P.SessionType sessionType, String otherParty, int error, String errorString) {
        Tracer.trace(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", systemReference, sessionType.toString(), otherParty, error, errorString);
        EventHistory.instance.add(EventHistory.Category.VCCB, "IP2PSessionError");
        ringtoneControl.playErrorTone();
        p2pSessionReference = systemReference;
        onP2PEvent(new SessionP2PEvent(sessionType, otherParty, errorString, P2PEventType.error));
    }

    /**
     * "wakingupdevices" (in any case) becomes a wakeup event, which moves a dialing session to
     * wakingupdevice. Any other text becomes an info event, which changes no state but is still
     * broadcast.
     */
    @Override
    public void IP2PSessionServerInformation(int systemReference, IP2P.SessionType sessionType, String otherParty, String information) {
        Tracer.trace(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", systemReference, sessionType.toString(), otherParty, information);
        EventHistory.instance.add(EventHistory.Category.VCCB, "IP2PSessionServerInformation");
        p2pSessionReference = systemReference;
        if (information != null && information.equalsIgnoreCase("wakingupdevices")) {
            onP2PEvent(new WakeupP2PEvent(sessionType, otherParty));
        } else {
            onP2PEvent(new SessionP2PEvent(sessionType, otherParty, information, P2PEventType.info));
        }
    }

    /**
     * Called when the phone 2 phone call has ended.
     *
     * @param systemReference the reference set when the call was started
     * @param endCause        why the call ended
     * @param endLocation     which party ended the call
     */
    @Override
    public void IPhone2PhoneControlCallEnd(int systemReference, IPhone2PhoneControl.EndCause endCause, IPhone2PhoneControl.EndLocation endLocation) {
        Tracer.trace(this, "IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", systemReference, endCause, endLocation);

        // prepareCallLog runs before setCallParty clears the party, and its entry is inserted
        // straight away without charge data.
        prepareCallLog();
        callLogRepository.insert(callLog.date, 2, ownNumber, callLog.number, callLog.name, null, null);
        disruptionNotifier.onCallStopped();

        String sErrorString = null;
        // Cleared early, so isCallInProgress and startPhone2PhoneCall no longer see this call.
        phone2PhoneReference = null;

        String sEndCause = "Unknown (" + endCause.getId() + ")";

        setCallParty("", null);
        setCallMode(0);

        // Receivers get the end cause id and end location id of the finished call.
        Intent bCastIntent = new Intent("solredor.MobileVoip.Phone2Phone.END");
        bCastIntent.putExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", endCause.getId());
        bCastIntent.putExtra("solredor.MobileVoip.Phone2Phone.ENDLOCATION", endLocation.getId());
        context.sendBroadcast(bCastIntent);

        // Low balance is left to handleLowBalance with no message. For other causes a header and
        // text are chosen; causes that fall to the default set no text and so show nothing.
        if (endCause == IPhone2PhoneControl.EndCause.BalanceTooLow) {
            userControl.handleLowBalance();
        } else {
            String sHeader;
            switch (endCause) {
                case Busy:
                    sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    sErrorString = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
                    break;
                case ExternalProtocolCause:
                case SystemFailure:
                case Unknown:
                case NotFound:
                    sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sErrorString = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                    break;
                case NoAnswer:
                    sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    sErrorString = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
                    break;
                case Normal:
                    sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    sErrorString = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
                    break;
                case InvalidNumber:
                    sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sErrorString = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
                    break;
                case ServiceNotAllowdForThisLabel:
                    sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sErrorString = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed));
                    break;
                default:
                    sHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    break;
            }
            if (sErrorString != null) {
                userControl.showMessage(sHeader, sErrorString, Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }

        String sEndCauseId = endCause.toString() + "(" + endCause.getId() + ")";

        MobileApplication application = MobileApplication.instance;
        if (application != null) {
            application.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                    context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCauseId,
                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                    1L);

            MobileApplication.instance.getAnalytics().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                    context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCauseId);
        }

        // Ends the call-back fragment's call if that fragment is shown.
        stopActiveCall(CallBackFragment.class.getName());
    }

    /**
     * Broadcasts each leg's number, state id and connected seconds. A leg's charge extras are
     * added only when it has charge data, and the CHARGEVALID flag tells receivers which case
     * applies.
     */
    @Override
    public void IPhone2PhoneControlCallUpdate(int systemReferenceId, IPhone2PhoneControl.CallInformation callInfo) {

        Intent updateIntent = new Intent("solredor.MobileVoip.Phone2Phone.UPDATE");
        updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ANR", callInfo.ASideInfo.Nr);
        updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ASTATE", callInfo.ASideInfo.State.getId());
        updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ACONNECTEDSECS", callInfo.ASideInfo.ConnectedSecs);

        if (callInfo.ASideInfo.Charge != null) {
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", true);
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ASETUP", callInfo.ASideInfo.Charge.SetupCharge);
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ATARIF", callInfo.ASideInfo.Charge.Tariff);
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.AINTERVAL", callInfo.ASideInfo.Charge.Interval);
        } else {
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", false);
        }

        updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BNR", callInfo.BSideInfo.Nr);
        updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BSTATE", callInfo.BSideInfo.State.getId());
        updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BCONNECTEDSECS", callInfo.BSideInfo.ConnectedSecs);

        if (callInfo.BSideInfo.Charge != null) {
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", true);
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BSETUP", callInfo.BSideInfo.Charge.SetupCharge);
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BTARIF", callInfo.BSideInfo.Charge.Tariff);
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BINTERVAL", callInfo.BSideInfo.Charge.Interval);
        } else {
            updateIntent.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", false);
        }

        context.sendBroadcast(updateIntent);
    }

    /**
     * Called when an Sms has been asynchronously sent.
     */
    @Override
    public void ISmsResult(int systemReference, ISms.SmsResult result, String info) {

        Tracer.trace(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", systemReference, result.toString(), info);
        EventHistory.instance.add(EventHistory.Category.VCCB, String.format(Locale.US, "Sms result: %s", result.toString()));

        // The message sent earlier under this reference is taken out of the pending map. Its
        // status becomes success or failure, and phoneControl stores the update.
        MessageStore.Message sms = pendingSmsRequests.remove(Integer.valueOf(systemReference));
        if (result == ISms.SmsResult.Success) {
            sms.status = MessageStore.Message.Status.sendResponseSuccess;
            phoneControl.updateMessage(sms);
        } else {
            sms.status = MessageStore.Message.Status.sendResponseFailed;
            phoneControl.updateMessage(sms);

            // A send that failed for low balance goes to handleLowBalance; any other failure shows
            // the generic error dialog.
            if (result == ISms.SmsResult.BalanceTooLow) {
                userControl.handleLowBalance();
            } else {
                userControl.showDialog(ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.VCCBError_title))
                        , ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_default))
                        , new Dialog.Button(context.getResources().getString(R.string.close), null), null);
            }
        }
    }

    /**
     * Sends a new local access request, cancelling any request still waiting. The result arrives
     * later in ILocalAccessResultOk or ILocalAccessResultError. Nothing is sent when local access
     * is not allowed.
     */
    public void requestLocalAccess(String remoteParty) {
        MobileApplication.instance.ensureConnected();

        CLock.getInstance().myLock();

        try {
            if (localAccessReference != null) {
                LocalAccess.getInstance().CancelRequest(localAccessReference);
                localAccessReference = null;
            }

            if (userControl.isActionAllowed(Action.LocalAccess)) {

                // -1 means the calling code is not known yet. Pushing the SIM operator code to
                // LocalAccess first lets the second read return it.
                int iCallingCodeToSend = phoneControl.getCallingCode();

                if (iCallingCodeToSend == -1) {
                    updateImsiOperatorCode();
                    iCallingCodeToSend = phoneControl.getCallingCode();
                }

                int mccMnc = phoneControl.getMccMnc();

                EventHistory.instance.add(EventHistory.Category.User, String.format(Locale.US, "LocalAccess to %s (%d)", remoteParty, mccMnc));

                int[] localAccessReferenceP = new int[1];
                int regResult = LocalAccess.getInstance().RequestLocalAccessNumber(localAccessReferenceP, remoteParty, mccMnc, iCallingCodeToSend);

                // 0 keeps the reference of the request now in flight. 9001 shows a dialog naming
                // the remote party, and 9000 or any other code gives the failure toast.
                switch (regResult) {
                    case 0:
                        localAccessReference = localAccessReferenceP[0];
                        break;
                    case 9000:
                        userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), Toast.LENGTH_LONG, Gravity.CENTER);
                        break;
                    case 9001:
                        userControl.showDialog(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle)
                                , String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage), remoteParty)
                                , new Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextOk), null), null);
                        break;
                    default:
                        userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), Toast.LENGTH_LONG, Gravity.CENTER);
                        break;
                }
            }
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns true when a dialog has been shown and the caller should not start the call now, and
     * false when the call may go ahead. The Callmi application type, and users who already have a
     * caller id, go ahead at once.
     */
    public boolean checkCallerIdBeforeCall(final int callType, final String phoneNumber, final String contactName) {
        CLock.getInstance().myLock();
        String sCallerId = userControl.getCallerId();
        CLock.getInstance().myUnlock();

        if (userControl.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            setCallerIdWarned(true);
            return false;
        }

        if (sCallerId != null && !sCallerId.equals("")) {
            return false;
        }

        // Unless anonymous calling is marked Allowed, a missing caller id brings up this dialog on
        // every attempt, because no warned flag guards it.
        SharedPreferences preferences = anonymousCallerIdPrefs;
        if (preferences != null && !preferences.getBoolean("Allowed", false)) {
            if (sCallerId != null && !sCallerId.isEmpty()) {
                return false;
            }
            userControl.showDialog(context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle)
                    , context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous)
                    , new Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextSelectNow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent callerIdIntent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                            context.sendBroadcast(callerIdIntent);
                        }
                    })
                    , new Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextCancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
            );
            return true;
        }

        // Reached only when anonymous calling is allowed or the preferences are missing. With the
        // caller_id feature on, the user is warned once; "Later" broadcasts START_CALL_NO_CALLERID
        // with the call type, number and name, and its receiver starts the call through
        // CallDispatcher.
        if (MobileApplication.instance.features.isEnabled(Features.Feature.caller_id) && (sCallerId == null || sCallerId.contentEquals("")) && !callerIdWarned) {
            // The flag is set before the dialog is shown, so the warning is not repeated even if
            // the dialog is dismissed.
            setCallerIdWarned(true);

            CLock.getInstance().myLock();
            try {
                userControl.showDialog(
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle)
                        , context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall)
                        , new Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextSelectNow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent callerIdIntent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                context.sendBroadcast(callerIdIntent);
                            }
                        })
                        , new Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextLater), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent callerIdIntent = new Intent("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID");
                                callerIdIntent.putExtra("CallType", callType);
                                callerIdIntent.putExtra("PhoneNumber", phoneNumber);
                                callerIdIntent.putExtra("ContactName", contactName);
                                context.sendBroadcast(callerIdIntent);
                            }
                        })
                );
            } finally {
                CLock.getInstance().myUnlock();
            }

            return true;
        }
        return false;
    }

    /**
     * Starts a phone-to-phone call that connects aSideNumber and bSideNumber. A second call is
     * refused while phone2PhoneReference is set, with the same toast as the blocked state.
     */
    public void startPhone2PhoneCall(String aSideNumber, String bSideNumber) {
        MobileApplication.instance.ensureConnected();

        CLock.getInstance().myLock();
        try {
            if (!userControl.isActionAllowed(Action.CallBack)) {
                return;
            }

            if (callBlocked) {
                userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                return;
            }

            if (phone2PhoneReference != null) {
                userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                return;
            }

            int[] reference = new int[1];
            int result = Phone2PhoneControl.getInstance().StartCall(reference, aSideNumber, bSideNumber);
            // On success, the reference is kept for endPhone2PhoneCall and status queries, and the
            // call-back notification is posted. On failure, the library's result code is inserted
            // into the support-code message.
            if (result == 0) {
                phone2PhoneReference = reference[0];
                disruptionNotifier.onCallStarted();
                showCallBackNotification(context, aSideNumber, bSideNumber, null);
            } else {
                userControl.showToast(String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), result), Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns true once the account may use call back, even when startCallBackIfValid starts
     * nothing because the caller id is missing or equals the number. The party is set before that
     * check in either case.
     */
    public boolean startCallBackCall(Context context, String phoneNumber, String name, String callerId) {
        boolean started;
        if (userControl.isActionAllowed(Action.CallBack)) {
            setCallParty(phoneNumber, name);
            startCallBackIfValid(context, phoneNumber, callerId);
            started = true;
        } else {
            started = false;
        }
        return started;
    }

    /**
     * Stops a call in progress.
     */
    public void stopCall() {
        // Moving to Ended first runs the end-of-call cleanup in setCurrentCallState. Only when the
        // library confirms the end does the state move on to Idle, which repeats no cleanup
        // because the previous state is by then Ended.
        AppLog.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > StopCall()");

        CLock.getInstance().myLock();
        try {
            EventHistory.instance.add(EventHistory.Category.VoipOut, "User ends call");
            setCallState(CallState.Ended);

            int result = CallControl.getInstance().EndCall(callReference);

            chargeText = "";

            // Built after EndCall but before the party is cleared below.
            prepareCallLog();
            if (result == 0) {
                setCallParty("", null);
                setCallMode(0);
                setCallState(CallState.Idle);
                disruptionNotifier.onCallStopped();
                ringtoneControl.playEndTone();
                MobileApplication.instance.getAnalytics().logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                        context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
            } else {
                // When EndCall fails, the state stays Ended and the party stays set; the pending
                // entry is still inserted below.
                AppLog.error("VPO", "StopCall failed, result=" + result);
            }

            AppLog.debug("APPCOM", "[" + getClass().getName() + "] > StopCall() -> waitForCharge()");
            // waitForCharge takes the lock again while this method already holds it, so CLock must
            // let the holding thread lock again. abortAllCalls, which calls stopCall under the
            // lock, relies on the same.
            waitForCharge();
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Ends the phone-to-phone call in the library, then ends the call-back fragment's call if that
     * fragment is shown.
     */
    public void endCallBack() {
        endPhone2PhoneCall();
        stopActiveCall(CallBackFragment.class.getName());
    }

    /**
     * Called when the phone rings.
     */
    @Override
    public void Ringing(int iSystemReference) {

        // Only the state changes here. Ringing is not a transition into Dialing, so the
        // dialing-time blocks are not applied again.
        Tracer.trace(this, "Ringing - iSystemReference=%d", iSystemReference);
        EventHistory.instance.add(EventHistory.Category.VCCB, "Call ringing");
        setCallState(CallState.Ringing);
    }

    /**
     * Called when the total call charge has been determined.
     *
     * @param bValidTotalCharge true if the charge info is valid
     * @param lChargeMicroCents total cost in microcents
     * @param iDurationMs       the duration in milliseconds
     */
    @Override
    public void TotalCharge(int systemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs) {

        Tracer.trace(this, "TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d", systemReference, bValidTotalCharge ? "true" : "false", lChargeMicroCents, iDurationMs);
        EventHistory.instance.add(EventHistory.Category.VCCB, String.format(Locale.US, "TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));

        // An invalid total leaves the pending entry untouched, so waitForCharge can still insert
        // it without charge data.
        if (bValidTotalCharge) {
            processPostponedCallLog(lChargeMicroCents, iDurationMs);
        }
    }

    /**
     * Reports the stopped audio device to the library and goes straight to Idle with no Ended
     * stage; if the call was active, the Idle transition still runs the end-of-call cleanup. No
     * new entry is prepared here, so waitForCharge inserts only an entry left pending earlier.
     */
    public void onAudioDeviceStopped(final String sError) {

        AppLog.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > AudioDeviceStopped() -> error: " + sError);

        CLock.getInstance().myLock();
        try {
            EventHistory.instance.add(EventHistory.Category.VoipOut, "Audio Device stoppped, error: " + sError);

            CallControl.getInstance().AudioDeviceStopped(callReference, sError);

            chargeText = "";
            setCallParty("", null);
            setCallMode(0);
            setCallState(CallState.Idle);
            disruptionNotifier.onCallStopped();
            ringtoneControl.playEndTone();

            AppLog.debug("APPCOM", "[" + getClass().getName() + "] AudioDeviceStopped() > waitForCharge()");
            waitForCharge();
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The early return inside the try still passes through finally, so the lock is released. The
     * reference is cleared only after the library's EndCall returns.
     */
    public void endPhone2PhoneCall() {
        CLock.getInstance().myLock();
        try {
            if (phone2PhoneReference == null) {
                return;
            }
            setCallParty("", null);
            setCallMode(0);

            Phone2PhoneControl.getInstance().EndCall(phone2PhoneReference);
            disruptionNotifier.onCallStopped();
            phone2PhoneReference = null;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Ends the session that last reported to this object. On success the end tone plays and an end
     * event is fed to the state machine; otherwise only an error is logged. The library's result
     * is returned either way.
     */
    public int endP2PSession(String information) {
        EventHistory.instance.add(EventHistory.Category.P2P, "EndSession");
        CLock.getInstance().myLock();
        int result = P2P.getInstance().EndSession(p2pSessionReference, information);
        CLock.getInstance().myUnlock();
        Tracer.trace(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", p2pSessionReference, information, result);
        if (result == 0) {
            ringtoneControl.playEndTone();
            onP2PEvent(new EndP2PEvent(information));
        } else {
            AppLog.error("P2P", "EndSession failed, result=" + result);
        }
        return result;
    }

    /**
     * Formats a micro cent tariff value to a human readable text.
     *
     * @param lTariff        to format
     * @param tariffInterval the tariff interval
     * @return formatted string.
     */
    public String formatCharge(long lTariff, int tariffInterval) {

        String symbol = getCurrencySymbol();
        // The pattern gives at least three and at most seven decimals. A tariff of 1234500 micro
        // cents becomes 1.2345 and 50000 becomes 0.050; the result is then placed, with the
        // symbol, into the FormatCharge string.
        DecimalFormat dfmt = new DecimalFormat("0.000####");

        return String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_FormatCharge), symbol, dfmt.format(lTariff / 1000000.0));
    }

    /**
     * Indicates the current remote party.
     *
     * @param sPhoneNumber the phone number
     * @param sCallerName  the caller name
     */
    @Override
    public void setCallParty(String sPhoneNumber, String sCallerName) {

        // No check is made here; an empty number with a null name means there is no current party.
        phoneNumber = sPhoneNumber;
        callerName = sCallerName;
    }

    /**
     * Formats a micro cent setup charge value to a human readable text.
     *
     * @param setupCharge to format
     * @return formatted string.
     */
    public String formatSetupCharge(long setupCharge) {

        // The symbol and the amount are joined with a space. For example, 250000 micro cents with
        // currency EUR give the euro sign, a space and 0.250.
        return getCurrencySymbol() + " " + new DecimalFormat("0.000####").format(setupCharge / 1000000.0);
    }

    /**
     * Gets the country code of the current call.
     *
     * @return the current call country code.
     */
    public String getCallCountryCode() {
        CLock.getInstance().myLock();
        int countryCodeInt = LocalAccess.getInstance().GetCallIsoCountryCode();
        CLock.getInstance().myUnlock();
        // Maps the library's numeric ISO country code to a configured country; codes without an
        // entry give "Unknown".
        ConfigStorage.Country country = configStorage.getCountry(countryCodeInt);

        if (country == null) {
            return "Unknown";
        }

        return country.code;
    }

    /**
     * Gets the start time of the call when it is connected, and null before the call is connected.
     *
     * @return call start time or null.
     */
    public Date getCallStartTime() {

        // Also null again after processCallLog has inserted the call's entry.
        return callStartTime;
    }

    @Override
    public void setCallBlocked(boolean enabled) {
        callBlocked = enabled;
    }

    public CallState getCallState() {
        return getCurrentCallState();
    }

    /**
     * Gets the current call state.
     */
    public CallState getCurrentCallState() {

        return callState;
    }

    /**
     * Gets the current call direction.
     */
    public CallDirection getP2PCallType() {

        return p2pCallType;
    }

    /**
     * Returns the formatted charge string.
     *
     * @return the charge
     */
    public String getChargeText() {

        return chargeText;
    }

    /**
     * Reads the own number from LocalAccess under the library lock, not from the ownNumber field
     * given to the constructor.
     */
    public String getOwnNumber() {
        CLock.getInstance().myLock();
        String ownNumber = LocalAccess.getInstance().GetOwnNumber();
        CLock.getInstance().myUnlock();
        return ownNumber;
    }

    /**
     * Gets the setup charge when it has been received from the server, and an empty string before
     * that.
     *
     * @return the setup charge.
     */
    public String getSetupChargeText() {

        return setupChargeText;
    }

    /**
     * Returns null when no phone-to-phone call is running; otherwise returns the library's live
     * information for that call.
     */
    public IPhone2PhoneControl.CallInformation getPhone2PhoneCallInformation() {
        CLock.getInstance().myLock();
        try {
            return phone2PhoneReference != null ? Phone2PhoneControl.getInstance().GetInformation(phone2PhoneReference.intValue()) : null;
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Gets the current p2p call state.
     */
    public P2PState getP2PState() {
        // Read under stateLock, so it sees the state written by onP2PEvent.
        synchronized (stateLock) {
            return p2pState;
        }
    }

    /**
     * Make sure the P2P state machine is also reset.
     */
    @Override
    public void onUserStateChanged() {

        // A reset event brings every non-idle P2P state back to idle, stopping any ringing or
        // ringback and the foreground notification.
        if (p2pState != P2PState.idle) {
            onP2PEvent(new ResetP2PEvent("CurrentUserState is changed. Resetting P2P statemachine"));
        }
    }

    /**
     * When ViewType is 50, applies server-pushed proxies, well-known hosts and client settings to
     * VtpProxies. Each list is applied only if it is present and non-empty.
     */
    public void handleSilentPushProxies(final Intent intent) {

        String sViewType = intent.getStringExtra("ViewType");

        try {
            if (Integer.parseInt(sViewType) == 50) {
                ArrayList<Proxy> proxies = intent.getParcelableArrayListExtra("proxies");
                ArrayList<Dns> dns = intent.getParcelableArrayListExtra("dns");
                ArrayList<Setting> settings = intent.getParcelableArrayListExtra("settings");

                if (proxies != null && proxies.size() > 0)
                    VtpProxies.getInstance().AddProxies(proxies.toArray(new Proxy[proxies.size()]));

                if (dns != null && dns.size() > 0)
                    VtpProxies.getInstance().AddWellKnownHosts(dns.toArray(new Dns[dns.size()]));

                if (settings != null && settings.size() > 0)
                    VtpProxies.getInstance().SetClientSettings(settings.toArray(new Setting[settings.size()]));
            }
        } catch (Exception e) {
            // Any exception in that block, including one from a missing or non-numeric ViewType,
            // lands here. Nothing is applied, and the received proxies are only logged.
            AppLog.error("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] missing viewType: " + sViewType);

            ArrayList<Proxy> proxies_tmp = intent.getParcelableArrayListExtra("proxies");
            if (proxies_tmp != null) {
                for (Proxy proxy : proxies_tmp) {
                    AppLog.error("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] proxy => address: " + proxy.getIPAddress() + ", name: " + proxy.getServiceName() + ", port: " + proxy.getPort());
                }
            }
        }
    }

    public int getCallMode() {
        return callMode;
    }

    /**
     * Gets the country code of the SIM.
     *
     * @return the sim country code.
     */
    public String getSimCountryCode() {
        CLock.getInstance().myLock();
        int countryCodeInt = LocalAccess.getInstance().GetSIMIsoCountryCode();
        CLock.getInstance().myUnlock();
        ConfigStorage.Country country = configStorage.getCountry(countryCodeInt);

        if (country == null) {
            return "Unknown";
        }

        return country.code;
    }

    /**
     * Gets the remote party name.
     */
    public String getCallerName() {

        return callerName;
    }

    /**
     * Drives the P2P state machine. idle takes incomming (ringing) or start (dialing). incomming
     * takes accept (connected) or reject, error, ended or reset (idle). dialing and wakingupdevice
     * take alterting (ringing, with ringback), wakeup, or an end-type event. ringing takes
     * accepted (connected) or an end-type event. connected takes only end-type events. An event a
     * state does not list leaves it unchanged.
     */
    public synchronized void onP2PEvent(BaseP2PEvent event) {
        // The method is synchronized on this object and also takes stateLock, which it shares with
        // getP2PState.
        synchronized (stateLock) {
            Tracer.trace(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", event, this.p2pState);
            P2PState previousState = this.p2pState;
            switch (previousState) {
                case idle:
                    switch (event.getEventType()) {
                        case incomming:
                            // Example incoming call: incomming from idle starts the ring, accept
                            // stops it and connects, and a later ended returns to idle.
                            disruptionNotifier.onCallStarted();
                            ringtoneControl.startRinging();
                            this.p2pState = P2PState.incomming;
                            break;
                        // Example outgoing call: start gives dialing, wakeup gives wakingupdevice,
                        // alterting gives ringing with ringback, and accepted gives connected.
                        case start:
                            disruptionNotifier.onCallStarted();
                            this.p2pState = P2PState.dialing;
                            break;
                        default:
                            break;
                    }
                    break;
                case incomming:
                    switch (event.getEventType()) {
                        case reject:
                        case error:
                        case ended:
                        case reset:
                            // Leaving an incoming session tells the disruption notifier, drops the
                            // foreground notification and stops the ring, in that order.
                            disruptionNotifier.onCallStopped();
                            stopForegroundNotification();
                            ringtoneControl.stopRinging();
                            this.p2pState = P2PState.idle;
                            break;
                        case accept:
                            ringtoneControl.stopRinging();
                            this.p2pState = P2PState.connected;
                            break;
                        default:
                            break;
                    }
                    break;
                case connected:
                    switch (event.getEventType()) {
                        case error:
                        case ended:
                        case reset:
                        case end:
                            // A connected session accepts only end-type events; the accept and
                            // accepted events are ignored here.
                            disruptionNotifier.onCallStopped();
                            stopForegroundNotification();
                            this.p2pState = P2PState.idle;
                            break;
                        default:
                            break;
                    }
                    break;
                case dialing:
                case wakingupdevice:
                    switch (event.getEventType()) {
                        case error:
                        case ended:
                        case reset:
                        case end:
                            disruptionNotifier.onCallStopped();
                            stopForegroundNotification();
                            this.p2pState = P2PState.idle;
                            break;
                        // Ringback starts when the remote side alerts. It stops again on accepted
                        // or on any end-type event while ringing.
                        case alterting:
                            ringtoneControl.startRingback();
                            this.p2pState = P2PState.ringing;
                            break;
                        case wakeup:
                            this.p2pState = P2PState.wakingupdevice;
                            break;
                        default:
                            break;
                    }
                    break;
                case ringing:
                    switch (event.getEventType()) {
                        case error:
                        case ended:
                        case reset:
                        case end:
                            disruptionNotifier.onCallStopped();
                            ringtoneControl.stopRingback();
                            stopForegroundNotification();
                            this.p2pState = P2PState.idle;
                            break;
                        case accepted:
                            ringtoneControl.stopRingback();
                            this.p2pState = P2PState.connected;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Everything below runs for every event, so a broadcast goes out even when the state
            // did not change, with equal from and to values.
            Tracer.trace(this, "onP2PEvent - transition from %s to %s", previousState, this.p2pState);
            EventHistory.instance.add(EventHistory.Category.P2P, "P2P is " + this.p2pState.toString());
            AppLog.info("MobileVoip", String.format(Locale.US, "P2P is %s", this.p2pState));
            Intent intent = new Intent("solredor.MobileVoip.BroadCastId.P2P");
            intent.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", this.p2pState.getValue());
            intent.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", previousState.getValue());
            intent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getP2PCallType().getValue());
            // Adds the event type and the extras contributed by each class in the event's class
            // chain.
            event.applyTo(intent);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Gets the remote party phone number.
     */
    public String getPhoneNumber() {

        return phoneNumber;
    }

    public UdpMonitor getUdpMonitor() {
        CLock.getInstance().myLock();
        try {
            return udpMonitor;
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Check if a call is in progress.
     *
     * @return true when a call is in progress
     */
    public boolean isCallInProgress() {
        // Example: P2P idle, VoIP Ended and no phone-to-phone reference give false. A ringing P2P
        // session, a Dialing VoIP call, or a running phone-to-phone call each give true.
        if (p2pState == P2PState.idle) {
            CallState state = callState;
            if ((state == CallState.Idle || state == CallState.Ended) && phone2PhoneReference == null) {
                return false;
            }
        }
        return true;
    }

    public void sendDtmf(String sDtmf) {
        Tracer.trace(this, "SendDTMF - sDtmf=%s", sDtmf);
        // The DTMF string goes to the current call reference under the library lock.
        CLock.getInstance().myLock();
        CallControl.getInstance().SendDtmf(callReference, sDtmf);
        CLock.getInstance().myUnlock();
    }

    /**
     * Each subscription maps a broadcast action, sent from a notification button, a push or a
     * dialog, back onto a method of this class.
     */
    public void registerBroadcastReceivers(BroadcastSubscription subscription) {
        subscription.subscribe("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                // A missing CallType falls back to the VoIP call type, and the call is started
                // from the current activity.
                int iCallType = intent.getIntExtra("CallType", R.id.fab_voip_type);
                String phoneNumber = intent.getStringExtra("PhoneNumber");
                String contactName = intent.getStringExtra("ContactName");
                CallDispatcher.getInstance().startCall("Dialer", iCallType, phoneNumber, contactName, BaseActivity.current);
            }
        });
        subscription.subscribe("MobibleVoipApplication_Broadcast_End_Call", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                AppLog.debug("APPCOM", "[" + getClass().getName() + "] BROADCAST_END_CALL -> StopCall ");
                // Sent by the end button of the active-call notification.
                stopCall();
            }
        });
        subscription.subscribe("MobibleVoipApplication_Broadcast_End_CallBack", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                // Sent by the end button of the call-back notification.
                endCallBack();
            }
        });
        subscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                AppLog.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION] -> SHOW DIALOG");
                showPushNotificationDialog(intent);
            }
        });
        subscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_Proxies", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                AppLog.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_PROXIES] -> HANDLE SILENTLY");
                MobileApplication application = MobileApplication.instance;
                if (application != null) {
                    application.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_PushRequest),
                            context.getResources().getString(R.string.AnalyticsEventAction_PushRequestUpdateProxies),
                            context.getResources().getString(R.string.AnalyticsEventLabel_Triggered),
                            1L);
                }
                // The analytics event is recorded before the proxies are applied.
                handleSilentPushProxies(intent);
            }
        });
        subscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_StartTest", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                AppLog.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> HANDLE SILENTLY");
                String sUniqueNr = intent.getStringExtra("UniqueNr");
                String sUrl = intent.getStringExtra("Url");
                IConfigurationStorage.CUniqueNr uniqueNr = new IConfigurationStorage.CUniqueNr();
                configStorage.IConfigurationStorageGetUniqueNr(uniqueNr);
                // Only the device whose stored unique number equals the pushed one runs the
                // diagnostics test against the pushed URL; other devices just log the skip.
                if (uniqueNr.sNumber.equals(sUniqueNr)) {
                    MobileApplication application = MobileApplication.instance;
                    if (application != null) {
                        application.getAnalytics().trackEvent(context.getResources().getString(R.string.AnalyticsCategories_PushRequest),
                                context.getResources().getString(R.string.AnalyticsEventAction_PushRequestDynamicTest),
                                context.getResources().getString(R.string.AnalyticsEventLabel_Triggered),
                                1L);
                    }
                    AppLog.debug("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> StartDynamicTestRun, using uniqueNr: " + uniqueNr.sNumber + ", url: " + sUrl);
                    MobileApplication.instance.startDiagnostics("Push Request", null, true, sUrl);
                } else {
                    AppLog.error("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> SKIPP Broadcast, uniqueNr: " + sUniqueNr);
                }
            }
        });
        subscription.subscribe("MobibleVoipApplication_Broadcast_Switch_to_View", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                String sUrl = intent.getStringExtra("Url");
                String sViewType = intent.getStringExtra("ViewType");
                PushNotificationViewType eViewType = PushNotificationViewType.Unknown;
                AppLog.debug("APPCOMM", "[BROADCAST_SWITCH_TO_VIEW] Switch to View: " + sViewType);
                if (sViewType != null) {
                    eViewType = PushNotificationViewType.fromInt(Integer.parseInt(sViewType));
                }
                // Each view type opens its screen in the current activity. TopUp and BuyCredit
                // send a user who is not logged on to the login screen instead, and unknown types
                // open the notifications list.
                switch (eViewType) {
                    case Login:
                        BaseActivity.current.showDetailFragment(LoginFragment.class, null, null, "Log In", null);
                        break;
                    case Register:
                        BaseActivity.current.showDetailFragment(RegisterFragment.class, null, null, "Register", null);
                        break;
                    case TopUp:
                        if (userControl.getUserState() != IUserAccount.UserState.LoggedOn) {
                            BaseActivity.current.showDetailFragment(LoginFragment.class, null, null, "Log In", null);
                            return;
                        }
                        BaseActivity.current.selectNavigationItem(R.id.nav_topup, null);
                        break;
                    case Feedback:
                        BaseActivity.current.showDetailFragment(FeedbackFragment.class, null, null, "Feedback", null);
                        break;
                    case Diagnose:
                        BaseActivity.current.showDetailFragment(DiagnoseFragment.class, null, null, "Diagnose", null);
                        break;
                    case CallerId:
                        BaseActivity.current.showDetailFragment(CallerIdFragment.class, null, null, "CallerID", null);
                        break;
                    case Notibox:
                        BaseActivity.current.showDetailFragment(NotificationsFragment.class, null, null, "Notifications", null);
                        break;
                    case Contacts:
                        BaseActivity.current.selectNavigationItem(R.id.nav_contacts, null);
                        break;
                    case Dialpad:
                        BaseActivity.current.showDetailFragment(DialerFragment.class, null, null, "Dialer", null);
                        break;
                    case History:
                        BaseActivity.current.selectNavigationItem(R.id.nav_history, null);
                        break;
                    case BuyCredit:
                        if (userControl.getUserState() != IUserAccount.UserState.LoggedOn) {
                            BaseActivity.current.showDetailFragment(LoginFragment.class, null, null, "Log In", null);
                            return;
                        }
                        // Buying credit also requires the buy_credit feature, and runs under the
                        // library lock with the lock traced.
                        if (MobileApplication.instance.features.isEnabled(Features.Feature.buy_credit)) {
                            CLock.getInstance().myLock();
                            Tracer.beginLock();
                            try {
                                userControl.buyCredit();
                            } finally {
                                Tracer.endLock();
                                CLock.getInstance().myUnlock();
                            }
                        }
                        break;
                    case Url:
                        // The URL opens in a viewer when one can handle it. The break inside the
                        // try skips the failure toast, which is shown in every other case.
                        Uri uri = Uri.parse(sUrl);
                        if (uri == null) {
                            return;
                        }
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                        if (BaseActivity.canHandleIntent(BaseActivity.current, viewIntent)) {
                            try {
                                BaseActivity.current.startActivity(viewIntent);
                                break;
                            } catch (ActivityNotFoundException anfe) {
                                userControl.showToast(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
                                break;
                            }
                        }
                        userControl.showToast(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
                        break;
                    default:
                        AppLog.debug("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + eViewType + ")");
                        BaseActivity.current.showDetailFragment(NotificationsFragment.class, null, null, "Notifications", null);
                        break;
                }
            }
        });
        subscription.subscribe("MobibleVoipApplication_Broadcast_Wait_For_Charge", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                AppLog.debug("APPCOMM", "[BROADCAST_WAIT_FOR_CHARGE] -> waitForCharge()");
                // Inserts a pending call log without charge data when another part of the app asks
                // for it.
                waitForCharge();
            }
        });
    }

    /**
     * Stops all calls, P2P sessions and phone 2 phone calls.
     */
    @Override
    public void abortAllCalls() {
        // Ends the P2P session, then the VoIP call, then the phone-to-phone call, all while
        // holding the library lock. The VoIP call is stopped only in an active state, so an Ended
        // call is left as it is here.
        AppLog.debug("APPCOM", "[" + AppCommunicationControl.class.getName() + "] AbortAllCalls() > state: " + callState);
        CLock.getInstance().myLock();
        try {
            if (p2pState != P2PState.idle) {
                endP2PSession("Exit");
            }

            CallState state = callState;
            if (state != CallState.Idle && state != CallState.Ended) {
                stopCall();
            }

            if (phone2PhoneReference != null) {
                endPhone2PhoneCall();
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * -1 marks a state change with no end cause.
     */
    public void setCallState(CallState state) {
        setCurrentCallState(state, -1);
    }

    /**
     * Returns the result of the last recipient's send. For example, three recipients where only
     * the last succeeds give eNoError, and an empty list gives eUnknownError.
     */
    public SmsResultCode sendSms(ArrayList<Contact> recipients, String text, BaseActivity activity) {
        Tracer.trace(this, "SendSms - Number of recipients[%d] text[%s] ", recipients.size(), text);
        AppLog.info("APPCOM", "[" + AppCommunicationControl.class.getName() + "] > SendSms() ->  - Number of recipients: " + recipients.size() + " text: " + text);

        if (!userControl.isActionAllowed(Action.SendMessage)) {
            EventHistory.instance.add(EventHistory.Category.VCCB, "Sms not permitted");
            return SmsResultCode.eUnknownError;
        }

        SmsResultCode result = SmsResultCode.eUnknownError;
        CLock.getInstance().myLock();
        try {
            String sCallerId = userControl.getCallerId();
            // The first send without a caller id is not made. The warning dialog appears, the flag
            // is saved, and eUnknownError is returned, so the send is left to the handlers of the
            // dialog's broadcasts or to a repeated call.
            if ((sCallerId == null || sCallerId.contentEquals("")) && !smsWarned) {
                setSmsWarned();
                userControl.showDialog(context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle)
                        , context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS)
                        , new Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextSelectNow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent callerIdIntent = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                context.sendBroadcast(callerIdIntent);
                            }
                        })
                        , new Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextLater), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The "Later" button leads to a confirmation naming the user. Its
                                // OK broadcasts SEND_SMS_NO_CALLERID, which carries no recipients
                                // or text.
                                CLock.getInstance().myLock();
                                try {
                                    userControl.showDialog(context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle)
                                            , String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage), userControl.getUserInfo().sUserName)
                                            , new Dialog.Button(context.getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent callerIdIntent = new Intent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID");
                                                    context.sendBroadcast(callerIdIntent);
                                                }
                                            })
                                            , null);
                                } finally {
                                    CLock.getInstance().myUnlock();
                                }
                            }
                        })
                );
                return result;
            }

            // Each recipient is sent separately and stored as an outgoing message whose status
            // shows whether the library accepted the request. Only accepted sends wait in
            // pendingSmsRequests for ISmsResult.
            for (Contact contact : recipients) {
                Tracer.trace(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", contact.phoneNumber, contact.name, text);
                EventHistory history = EventHistory.instance;
                history.add(EventHistory.Category.User, String.format(Locale.US, "SendSms to %s (%s): %s", contact.phoneNumber, contact.name, text));
                int[] reference = {0};
                AppLog.info("APPCOM", "[" + getClass().getName() + "] > SendSms() -> nummer: " + contact.phoneNumber + " text: " + text);
                result = SmsResultCode.fromValue(Sms.getInstance().SendSms(reference, contact.phoneNumber, text));
                MessageStore.Message message = new MessageStore.Message(new PhoneNumber(contact.phoneNumber), new Date(), text,
                        result == SmsResultCode.eNoError ? MessageStore.Message.Status.sendRequestSuccess : MessageStore.Message.Status.sendRequestFailed,
                        MessageStore.Message.Direction.outgoing);
                phoneControl.addMessage(message);
                if (result == SmsResultCode.eNoError) {
                    pendingSmsRequests.put(reference[0], message);
                } else {
                    history.add(EventHistory.Category.VCCB, String.format(Locale.US, "Sms send error %s", result.toString()));
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
        return result;
    }

    /**
     * Applies a VoIP call state change. The comparisons below use the old callState, so the new
     * value is assigned only after them.
     */
    public void setCurrentCallState(CallState newState, int endCause) {

        Tracer.trace(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", callState, newState, endCause);
        AppLog.info("MobileVoip", String.format(Locale.US, "Call is %s (%d)", newState, endCause));

        EventHistory history = EventHistory.instance;
        history.add(EventHistory.Category.VoipOut, "Call is " + newState.toString());

        // Dialing, Ringing and Connected mark a call as active for the activities; every other
        // state clears that mark.
        if (newState != CallState.Dialing && newState != CallState.Ringing && newState != CallState.Connected) {
            BaseActivity.setCallActive(false);
        } else {
            BaseActivity.setCallActive(true);
        }

        // Leaving an active state for Ended or Idle unblocks background tasks and contact
        // enrichment, ends the monitor's call and ends the call screen's call. A second such
        // change, for example Ended followed by Idle, repeats none of this.
        if (newState == CallState.Ended || newState == CallState.Idle) {
            if (callState != CallState.Ended && callState != CallState.Idle) {
                BackgroundTaskGate.getInstance().unblock();

                history.add(EventHistory.Category.Connectivity, "Unblock Contact Enrichment ");
                contactEnrichment.unblock();
                UdpDisruptionMonitor monitor = udpMonitor;
                if (monitor != null) {
                    monitor.onCallEnded();
                }
                AppLog.info("CONTROLER", "[" + AppCommunicationControl.class.getName() + "] > setCurrentCallState() > state: " + newState + " -> Stop active call");
                stopActiveCall(VoipCallFragment.class.getName());
            }
        }

        // Entering Dialing from any other state blocks background tasks (with argument 5) and
        // contact enrichment, and starts the monitor's dialing timer.
        if (callState != CallState.Dialing && newState == CallState.Dialing) {
            BackgroundTaskGate.getInstance().block(5);

            history.add(EventHistory.Category.Connectivity, "Block Contact Enrichment ");
            contactEnrichment.block();
            UdpDisruptionMonitor monitor = udpMonitor;
            if (monitor != null) {
                monitor.onCallDialing();
            }
        }

        callState = newState;
        endCauseCode = endCause;

        // The broadcast carries the new state, the current number and the call direction set by
        // setP2PMode.
        Intent bCastIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
        bCastIntent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", newState.getValue());
        bCastIntent.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", phoneNumber);
        bCastIntent.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getP2PCallType().getValue());
        Tracer.trace(this, "SENDING BROADCASTID_CURRENT_CALLSTATE{%s}", newState.toString());
        context.sendBroadcast(bCastIntent);
    }

    /**
     * Supplies the collaborators the callbacks need and loads the two warned flags from storage.
     * configStorage is set before generateVerificationAppId, which writes into it.
     */
    public void initialize(RingtoneControl rc, UserControl uc, CallEventNotifier pn, CallLogRepository cl, ConfigStorage cs, PhoneControl sr, PhoneControl r, PhoneControl ns, ContactEnrichment ce, Features features) {
        ringtoneControl = rc;
        disruptionNotifier = pn;
        callLogRepository = cl;
        userControl = uc;
        configStorage = cs;
        phoneControl = sr;
        contactEnrichment = ce;
        smsWarned = cs.getBoolean("smswarned", false);
        callerIdWarned = configStorage.getBoolean("calleridwarned", false);

        // Create the VerificationAppIdentity which is included in the auto verification call
        generateVerificationAppId();

        // A host that reports the phone state at once from listen() made the constructor's
        // registration fail before the stores above were set; it is made again here.
        registerPhoneStateListener();
    }

    /**
     * Only stored here; the value travels with the call-state and P2P broadcasts.
     */
    public void setP2PMode(CallDirection mode) {
        p2pCallType = mode;
    }

    public void setWizardCompleted() {
        // Marks the wizard as done in LocalAccess under the lock, so from then on
        // startCallFromWizard requests local access directly.
        CLock.getInstance().myLock();
        LocalAccess.getInstance().SetWizardCompleted();
        CLock.getInstance().myUnlock();
    }

    @Override
    public void IChargeInfoFailed(int systemReference) {
    }

    @Override
    public void IChargeInfoSuccess(int systemReference, long setupCharge, long tariff, int duration) {
    }

    /**
     * Reports UDP disruptions during a call: a disruption is reported when the idle timeout passes
     * without the call ending, and cleared again after the pending timeout.
     */
    private class UdpDisruptionMonitor implements UdpMonitor {

        /**
         * Starts as IdleState and is replaced by each transition. Every write happens while the
         * timer's monitor is held, including the one in transitionOnTimeout, which runs from a
         * task that holds it.
         */
        MonitorState state = new IdleState();

        /**
         * One Timer thread per monitor, used for both the idle timeout and the pending timeout.
         */
        private final Timer timer = new Timer();

        /**
         * The task scheduled last. Older tasks compare themselves with it and do nothing when they
         * differ.
         */
        private TimerTask timerTask = null;

        private int idleTimeoutMs;

        private int pendingTimeoutMs;

        UdpDisruptionMonitor(int idleTimeoutMs, int pendingTimeoutMs) {
            this.idleTimeoutMs = idleTimeoutMs;
            this.pendingTimeoutMs = pendingTimeoutMs;
        }

        private void transitionOnTimeout() {
            state = state.timeout();
        }

        private void onDisruptionStart() {
            AppLog.info("MV", "** UDP DISRUPTION STARTED **");

            disruptionNotifier.setUdpDisruption(true);
        }

        /**
         * Replaces timerTask without cancelling the previous task. The identity check in run()
         * keeps a task that is no longer current from moving the state.
         */
        private void scheduleTimer(int delayMs) {
            synchronized (timer) {
                TimerTask task = timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (timer) {
                            if (timerTask == this) {
                                transitionOnTimeout();
                            }
                        }
                    }
                };

                timer.schedule(task, delayMs);
            }
        }

        private void onDisruptionStop() {
            AppLog.info("MV", "## UDP DISRUPTION STOPPED ##");

            disruptionNotifier.setUdpDisruption(false);
        }

        /**
         * The reference is cleared even when no task existed, so any task still queued finds a
         * mismatch and does nothing.
         */
        private void cancelTimer() {
            synchronized (timer) {
                if (timerTask != null) {
                    timerTask.cancel();
                }
                timerTask = null;
            }
        }

        @Override
        public int getIdleTimeoutMs() {
            return idleTimeoutMs;
        }

        @Override
        public int getPendingTimeoutMs() {
            return pendingTimeoutMs;
        }

        /**
         * Used when the monitor is replaced. It clears a shown disruption, a StoppedState stays as
         * it is, and the timer's thread ends.
         */
        public void stop() {
            synchronized (timer) {
                state = state.stop();
                // Once cancelled, the Timer rejects new tasks, so this monitor cannot be
                // restarted; startUdpMonitor creates a fresh one instead.
                timer.cancel();
            }
        }

        public void onCallEnded() {
            // The network monitor is reset before the state change and outside the timer lock.
            NetworkMonitor.getInstance().reset();

            synchronized (timer) {
                state = state.end();
            }
        }

        public void onCallDialing() {
            synchronized (timer) {
                state = state.start();
            }
        }

        /**
         * Reached after a disruption was shown and then timed out. It only waits for the call to
         * end, and start or timeout here throw IllegalStateException.
         */
        private class StoppedState implements MonitorState {
            @Override
            public MonitorState start() {
                throw new IllegalStateException();
            }

            @Override
            public MonitorState end() {
                return new IdleState();
            }

            @Override
            public MonitorState timeout() {
                throw new IllegalStateException();
            }

            @Override
            public MonitorState stop() {
                return this;
            }
        }

        /**
         * A disruption is being shown and the pending timer is running. end or stop clear it at
         * once; the timer's expiry clears it and moves to StoppedState, where no new disruption is
         * reported until the call ends.
         */
        private class DisruptedState implements MonitorState {
            @Override
            public MonitorState stop() {
                onDisruptionStop();
                cancelTimer();

                return new IdleState();
            }

            @Override
            public MonitorState start() {
                throw new IllegalStateException();
            }

            @Override
            public MonitorState end() {
                onDisruptionStop();
                cancelTimer();

                return new IdleState();
            }

            @Override
            public MonitorState timeout() {
                // turn off disruption message
                onDisruptionStop();

                return new StoppedState();
            }
        }

        /**
         * The idle timer started at dialing is running. end or stop before it fires cancel it;
         * when it fires, the disruption is shown and the pending timer starts. Example: with idle
         * 4000 and pending 10000, a call still up 4 s after dialing shows the disruption, which is
         * cleared again at 14 s.
         */
        private class PendingState implements MonitorState {
            @Override
            public MonitorState stop() {
                cancelTimer();

                return new IdleState();
            }

            @Override
            public MonitorState start() {
                throw new IllegalStateException();
            }

            @Override
            public MonitorState end() {
                // timeout isn't reached yet, so just undo what we did and return to idle.
                cancelTimer();

                return new IdleState();
            }

            @Override
            public MonitorState timeout() {
                onDisruptionStart(); // turn on disruption message

                scheduleTimer(pendingTimeoutMs);

                return new DisruptedState();
            }
        }

        /**
         * Waits for dialing; start arms the idle timer. end and timeout throw, so onCallEnded must
         * not reach a monitor that never saw onCallDialing.
         */
        private class IdleState implements MonitorState {
            @Override
            public MonitorState start() {
                scheduleTimer(idleTimeoutMs);

                return new PendingState();
            }

            @Override
            public MonitorState end() {
                throw new IllegalStateException();
            }

            @Override
            public MonitorState timeout() {
                throw new IllegalStateException();
            }

            @Override
            public MonitorState stop() {
                return this;
            }
        }
    }

    /**
     * One method per event. Each returns the next state, and an event the current state does not
     * accept throws IllegalStateException.
     */
    private interface MonitorState {
        MonitorState stop();

        MonitorState start();

        MonitorState end();

        MonitorState timeout();
    }

    /**
     * Callback for showCallerIdChooser; isNew is false for every choice made there.
     */
    private interface CallerIdListener {
        void onCallerIdSelected(String callerId, boolean isNew);
    }

    /**
     * Plain holder for a pending log entry's date, number and name.
     */
    private static class CallLogEntry {
        public Date date;
        public String number;
        public String name;

        public CallLogEntry(Date date, String number, String name) {
            this.date = date;
            this.number = number;
            this.name = name;
        }
    }

    /**
     * Reset events carry only a text, which travels as the event info.
     */
    private class ResetP2PEvent extends InfoP2PEvent {
        public ResetP2PEvent(String info) {
            super(info, P2PEventType.reset);
        }
    }

    /**
     * Built by endP2PSession with the end information as its text.
     */
    private class EndP2PEvent extends InfoP2PEvent {
        public EndP2PEvent(String info) {
            super(info, P2PEventType.end);
        }
    }

    /**
     * Adds the caller's name to the session extras.
     */
    private class IncomingP2PEvent extends SessionP2PEvent {
        public String otherPartyName;

        public IncomingP2PEvent(IP2P.SessionType sessionType, String otherPartyNr, String otherPartyName, String otherInfo, P2PEventType eventType) {
            super(sessionType, otherPartyNr, otherInfo, eventType);
            this.otherPartyName = otherPartyName;
        }

        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", otherPartyName);
        }
    }

    /**
     * Adds the other party's number and the session type id to the info and event type.
     */
    private class SessionP2PEvent extends InfoP2PEvent {
        public String otherPartyNr;
        public IP2P.SessionType sessionType;

        public SessionP2PEvent(IP2P.SessionType sessionType, String otherPartyNr, String info, P2PEventType eventType) {
            super(info, eventType);
            this.otherPartyNr = otherPartyNr;
            this.sessionType = sessionType;
        }

        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherPartyNr);
            intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
        }
    }

    /**
     * Adds the event info text.
     */
    private class InfoP2PEvent extends BaseP2PEvent {
        public String eventInfo;

        public InfoP2PEvent(String eventInfo, P2PEventType eventType) {
            super(eventType);
            this.eventInfo = eventInfo;
        }

        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", eventInfo);
        }
    }

    /**
     * Carries the number and session type, but no info text.
     */
    private class WakeupP2PEvent extends BaseP2PEvent {
        public String otherPartyNr;
        public IP2P.SessionType sessionType;

        public WakeupP2PEvent(IP2P.SessionType sessionType, String otherPartyNr) {
            super(P2PEventType.wakeup);
            this.otherPartyNr = otherPartyNr;
            this.sessionType = sessionType;
        }

        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", otherPartyNr);
            intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", sessionType.getId());
        }
    }

    /**
     * applyTo writes the event type and then calls addExtras. Each subclass calls super first, so
     * an IncomingP2PEvent yields the type, info, number, session type and name.
     */
    private class BaseP2PEvent {
        private P2PEventType eventType;

        public BaseP2PEvent(P2PEventType eventType) {
            this.eventType = eventType;
        }

        public P2PEventType getEventType() {
            return eventType;
        }

        public void applyTo(Intent intent) {
            intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", eventType.getValue());
            addExtras(intent);
        }

        protected void addExtras(Intent intent) {
        }
    }

    /**
     * These numeric values are what the P2P broadcast carries as the event type, so changing one
     * changes what receivers read.
     */
    enum P2PEventType {
        incomming(0),
        ended(1),
        alterting(2),
        accepted(3),
        error(4),
        info(5),
        stats(6),
        start(7),
        end(8),
        accept(9),
        reject(10),
        reset(11),
        wakeup(12);

        private final int value;

        P2PEventType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
