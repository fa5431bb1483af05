package app.comm.control;

import android.app.Activity;

import shared.MobileVoip.MobileApplication;
import solredor.CallEasy.R;
import solredor.MobileVoip.NonWidgets.CallSession;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * Starts and ends calls of each call type (the ids of the call-type buttons) through
 * AppCommunicationControl.
 */
public class CallDispatcher {
    private static final CallDispatcher instance = new CallDispatcher();

    public static CallDispatcher getInstance() {
        return instance;
    }

    private AppCommunicationControl control() {
        return MobileApplication.instance.communicationControl;
    }

    /**
     * Call-back first asks for the caller ID; a VoIP call first passes the caller-ID check and
     * opens the call screen once the engine holds the call. Unknown types dial nothing.
     */
    public void startCall(String source, int callType, String phoneNumber, String name, BaseActivity activity) {
        CallSession.getInstance().start(source, callType, phoneNumber);
        if (callType == R.id.fab_call_back_type) {
            control().startCallBack(activity, phoneNumber, name);
        } else if (callType == R.id.fab_local_access_type) {
            startLocalAccessCall(source, callType, phoneNumber, name, activity);
        } else if (callType == R.id.fab_voip_type) {
            if (!control().checkCallerIdBeforeCall(callType, phoneNumber, name)) {
                control().startCall(phoneNumber, name, activity);
                if (activity != null && control().getCallState() == CallState.Dialing) {
                    activity.showCallScreen();
                }
            }
        }
    }

    /**
     * The call-back from the caller ID the user chose; the call screen opens while it runs.
     */
    public void startCallBackCall(String phoneNumber, String name, String callerId, BaseActivity activity) {
        control().startCallBackCall(activity, phoneNumber, name, callerId);
        if (activity != null && control().getPhone2PhoneCallInformation() != null) {
            activity.showCallScreen();
        }
    }

    public void startLocalAccessCall(String source, int callType, String phoneNumber, String name, Activity activity) {
        CallSession.getInstance().start(source, callType, phoneNumber);
        control().startLocalAccessCall(activity, phoneNumber, name);
    }

    public void endCall(BaseActivity activity) {
        control().abortAllCalls();
    }

    public int getActiveCallCount() {
        return MobileApplication.instance.callEventNotifier.getActiveCallCount();
    }
}
