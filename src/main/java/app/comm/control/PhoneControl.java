package app.comm.control;

import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.Date;
import java.util.List;

import shared.MobileVoip.CallLogRepository;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * The phone side of the app: the SIM's calling code and MCC/MNC, the phone's idle state, the end
 * of a local-access call, and the message store.
 */
public class PhoneControl {
    private final Context context;
    private final ConfigStorage configStorage;
    private final MessageStore messageStore;
    private final CallLogRepository callLogRepository;
    private final String ownNumber;
    private boolean phoneIdle = true;

    public PhoneControl(Context context, ConfigStorage configStorage, MessageStore messageStore, CallLogRepository callLogRepository, String ownNumber) {
        this.context = context;
        this.configStorage = configStorage;
        this.messageStore = messageStore;
        this.callLogRepository = callLogRepository;
        this.ownNumber = ownNumber;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The calling code of the SIM's country; without one, the code the engine found for the
     * IMSI operator code; -1 when neither is known.
     */
    public int getCallingCode() {
        ConfigStorage.Country country = configStorage.getCountryByIso(telephony().getSimCountryIso());
        return country != null ? country.callingCode : LocalAccess.getInstance().GetSIMIsoCountryCode();
    }

    /**
     * The SIM's MCC and MNC, the start of its IMSI, as one number; -1 when not known.
     */
    public int getImsiOperatorCode() {
        return parseOperator(telephony().getSimOperator());
    }

    /**
     * The network's MCC and MNC as one number ("20408" gives 20408), -1 when not known.
     */
    public int getMccMnc() {
        return parseOperator(telephony().getNetworkOperator());
    }

    private static int parseOperator(String operator) {
        try {
            return Integer.parseInt(operator);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public synchronized void setPhoneIdle(boolean idle) {
        phoneIdle = idle;
    }

    /**
     * The local-access call that the dialer made has ended: it goes into the call log with the
     * number and name that AppCommunicationControl kept in the current activity's preferences.
     */
    public void onLocalAccessCallEnded() {
        Activity activity = BaseActivity.current != null ? BaseActivity.current : BaseActivity.previous;
        if (activity != null) {
            SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
            callLogRepository.insert(new Date(), 2, ownNumber, preferences.getString("ActiveLocalAccessNumber", null), preferences.getString("ActiveLocalAccessName", null), null, null);
        }
    }

    public void addMessage(MessageStore.Message message) {
        messageStore.add(message);
    }

    public void updateMessage(MessageStore.Message message) {
        messageStore.update(message);
    }

    public List<MessageStore.Message> getMessages() {
        return messageStore.getMessages();
    }
}
