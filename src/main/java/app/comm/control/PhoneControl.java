package app.comm.control;

import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * The phone side of the app: the SIM's calling code and MCC/MNC, the phone's idle state, the end
 * of a local-access call, and the message store.
 */
public class PhoneControl {
    private final Context context;
    private final ConfigStorage configStorage;
    private final MessageStore messageStore;
    private boolean phoneIdle = true;

    public PhoneControl(Context context, ConfigStorage configStorage, MessageStore messageStore) {
        this.context = context;
        this.configStorage = configStorage;
        this.messageStore = messageStore;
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
     * The local-access call that the dialer made has ended: its end time is kept and the app is
     * told.
     */
    public void onLocalAccessCallEnded() {
        configStorage.putString("LastLocalAccessCallEnded", String.valueOf(System.currentTimeMillis()));
        context.sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.LOCAL_ACCESS_CALL_ENDED"));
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
