/*
 * Builds the app's controls once and connects the engine's singletons to them. The construction
 * order matters because later controls take earlier ones, such as configStorage, userControl and
 * callLogRepository, as arguments. Only after the communication control is initialized do the
 * engine's user, call, phone-to-phone, P2P, local access and SMS modules get their callbacks, so
 * engine events reach the controls only once every control exists.
 */
package solredor.MobileVoip.application;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import JavaVoipCommonCodebaseItf.P2P.P2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.Sms;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Context;
import android.telephony.TelephonyManager;

import analytics.Analytics;
import app.comm.audio.AudioController;
import app.comm.audio.AudioSettings;
import app.comm.control.AppCommunicationControl;
import app.comm.control.CallEventNotifier;
import app.comm.control.ConfigStorage;
import app.comm.control.ConnectionControl;
import app.comm.control.Contacts;
import app.comm.control.Features;
import app.comm.control.MediaControl;
import app.comm.control.MessageStore;
import app.comm.control.PhoneControl;
import app.comm.control.PushControl;
import app.comm.control.RingtoneControl;
import app.comm.control.UserControl;
import shared.MobileVoip.CallLogRepository;
import shared.MobileVoip.ContactEnrichment;
import shared.MobileVoip.MobileApplication;

/**
 * The manifest's Application.
 */
public class MobileVoipApplication extends MobileApplication {
    private boolean initialized = false;

    @Override
    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        // Set first; with the method synchronized, a concurrent second caller waits and then
        // returns without building anything.
        initialized = true;

        AudioController.init(this);
        AudioSettings.init(this);
        configStorage = new ConfigStorage(this);
        features = new Features(configStorage);
        analytics = new Analytics();
        userControl = new UserControl(this, configStorage);
        callEventNotifier = new CallEventNotifier(this);
        callLogRepository = new CallLogRepository(this);
        // Read once, so phoneControl and communicationControl get the same number.
        String ownNumber = readOwnNumber();
        phoneControl = new PhoneControl(this, configStorage, new MessageStore(this), callLogRepository, ownNumber);
        mediaControl = new MediaControl(this);
        contacts = new Contacts(this);
        pushControl = new PushControl(this, userControl);
        connection = new ConnectionControl(this, userControl);

        communicationControl = new AppCommunicationControl(this, ownNumber);
        // Must run before the SetCallback calls below, which let the engine start calling into
        // communicationControl.
        communicationControl.initialize(new RingtoneControl(this), userControl, callEventNotifier, callLogRepository, configStorage,
                phoneControl, phoneControl, phoneControl, new ContactEnrichment(), features);

        // The engine reports to the controls from here on.
        UserAccount.getInstance().SetCallback(userControl);
        // Call-related modules report to communicationControl, while account events go to
        // userControl.
        CallControl.getInstance().SetCallback(communicationControl);
        Phone2PhoneControl.getInstance().SetCallback(communicationControl);
        P2P.getInstance().SetCallback(communicationControl);
        LocalAccess.getInstance().SetCallback(communicationControl);
        Sms.getInstance().SetCallback(communicationControl);
    }

    /**
     * The SIM's own number, "" when the phone does not tell it.
     */
    private String readOwnNumber() {
        try {
            // getLine1Number may return null, and throws SecurityException without the phone
            // permission; both cases end as "", so callers never get null.
            String number = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            return number != null ? number : "";
        } catch (SecurityException e) {
            return "";
        }
    }
}
