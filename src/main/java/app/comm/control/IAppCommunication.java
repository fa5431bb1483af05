package app.comm.control;

import JavaVoipCommonCodebaseItf.CallControl.ICallControl;
import JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import JavaVoipCommonCodebaseItf.Sms.ISms;

import android.content.DialogInterface;

/**
 * The app's communication hub: the engine's callbacks, and what the rest of the app asks of it.
 */
public interface IAppCommunication extends ICallControl, ILocalAccess, IP2P, IPhone2PhoneControl, ISms {

    /**
     * What the account may do. The engine names a service by the constant's name.
     */
    enum Action {
        CallVoip,
        CallBack,
        LocalAccess,
        SendMessage,
        ForgotPassword,
        ForgotUsername
    }

    /**
     * A dialog's button: its text and what a click does (null: the dialog only closes).
     */
    interface Dialog {
        class Button {
            public final String text;
            public final DialogInterface.OnClickListener listener;

            public Button(String text, DialogInterface.OnClickListener listener) {
                this.text = text;
                this.listener = listener;
            }
        }
    }

    /**
     * The state of the user's buy-credit request.
     */
    class BuyCreditRequest {
        public enum State { Idle, Running, Waiting, Finished, Error, PurchaseFailed, PurchaseOk }

        private State state = State.Idle;
        private String message = null;
        private boolean website = false;

        public synchronized State getState() {
            return state;
        }

        public synchronized String getMessage() {
            return message;
        }

        public synchronized boolean isRunning() {
            return state == State.Running;
        }

        public synchronized boolean isWaiting() {
            return state == State.Waiting;
        }

        public synchronized boolean isFinished() {
            return state == State.Finished;
        }

        public synchronized boolean requiresWebsite() {
            return website;
        }

        public synchronized void set(State state, String message, boolean requiresWebsite) {
            this.state = state;
            this.message = message;
            this.website = requiresWebsite;
        }

        public synchronized void reset() {
            set(State.Idle, null, false);
        }
    }

    void setCallParty(String sPhoneNumber, String sCallerName);

    void setCallBlocked(boolean enabled);

    void onUserStateChanged();

    void abortAllCalls();
}
