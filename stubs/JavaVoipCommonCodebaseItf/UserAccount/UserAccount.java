// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.UserAccount;

import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class UserAccount {
    private static final long LOW_BALANCE_MICRO_CENTS = 1_000_000L;

    private static UserAccount instance;
    private IUserAccount callback;
    private IUserAccount.UserState userState = IUserAccount.UserState.LoggedOff;
    private String userName;
    private String accountLabel;
    private long balance;
    private String currency = "EUR";
    private final ArrayList<String> callerIds = new ArrayList<>();
    private String callerId;
    private final ArrayList<NotiboxMessage> notiboxMessages = new ArrayList<>();
    private final Set<String> disabledServices = new HashSet<>();
    private final ArrayList<String> verificationRequests = new ArrayList<>();

    public static class PhoneNumberInfo {
        public String number;
        public boolean verified;

        public PhoneNumberInfo(String number, boolean verified) {
            this.number = number;
            this.verified = verified;
        }
    }

    public static synchronized UserAccount getInstance() {
        if (instance == null) {
            instance = new UserAccount();
        }
        return instance;
    }

    public static synchronized void reset() {
        instance = null;
    }

    public synchronized void SetCallback(IUserAccount cb) {
        callback = cb;
    }

    public int Logon(String userName, String password) {
        IUserAccount cb;
        IUserAccount.UserState state;
        int result;
        synchronized (this) {
            if (userName != null && !userName.isEmpty() && password != null && !password.isEmpty()) {
                this.userName = userName;
                int at = userName.indexOf('@');
                accountLabel = at >= 0 ? userName.substring(0, at) : userName;
                userState = IUserAccount.UserState.LoggedOn;
                result = 0;
            } else {
                userState = IUserAccount.UserState.LoggedOnFailed;
                result = 1;
            }
            state = userState;
            cb = callback;
        }
        if (cb != null) {
            cb.IUserAccountStateChanged(state);
        }
        return result;
    }

    public void Logoff() {
        IUserAccount cb;
        synchronized (this) {
            userState = IUserAccount.UserState.LoggedOff;
            userName = null;
            accountLabel = null;
            cb = callback;
        }
        if (cb != null) {
            cb.IUserAccountStateChanged(IUserAccount.UserState.LoggedOff);
        }
    }

    public synchronized IUserAccount.UserState GetUserState() {
        return userState;
    }

    public synchronized String GetUserName() {
        return userName;
    }

    public synchronized String GetAccountLabel() {
        return accountLabel;
    }

    public synchronized long GetBalance() {
        return balance;
    }

    public void SetBalance(long microCents) {
        IUserAccount cb;
        synchronized (this) {
            balance = microCents;
            cb = callback;
        }
        if (cb != null) {
            cb.IUserAccountBalanceChanged();
        }
    }

    public synchronized String GetCurrency() {
        return currency;
    }

    public synchronized void SetCurrency(String currency) {
        this.currency = currency;
    }

    public synchronized boolean IsBalanceLow() {
        return balance < LOW_BALANCE_MICRO_CENTS;
    }

    public synchronized ArrayList<String> GetCallerIds() {
        return new ArrayList<>(callerIds);
    }

    public synchronized void AddCallerId(String number) {
        if (number != null && !callerIds.contains(number)) {
            callerIds.add(number);
        }
    }

    public synchronized String GetCallerId() {
        return callerId;
    }

    public synchronized void SetCallerId(String number) {
        callerId = number;
    }

    public synchronized boolean IsServiceAllowed(String serviceName) {
        return !disabledServices.contains(serviceName);
    }

    public synchronized void SetServiceAllowed(String serviceName, boolean allowed) {
        if (allowed) {
            disabledServices.remove(serviceName);
        } else {
            disabledServices.add(serviceName);
        }
    }

    public synchronized ArrayList<NotiboxMessage> GetNotiboxMessages() {
        return new ArrayList<>(notiboxMessages);
    }

    public synchronized void AddNotiboxMessage(NotiboxMessage m) {
        if (m != null) {
            notiboxMessages.add(m);
        }
    }

    public synchronized void SetNotiboxMessageStatus(NotiboxMessage message, IUserAccount.OutboxStatus status) {
        if (message == null || status == null) {
            return;
        }
        for (NotiboxMessage stored : notiboxMessages) {
            if (stored.id == message.id) {
                stored.status = status.getId();
            }
        }
    }

    public synchronized int RequestVerificationCode(String number) {
        if (number == null || number.isEmpty()) {
            return 1;
        }
        verificationRequests.add(number);
        return 0;
    }

    public synchronized String GetLastVerificationRequest() {
        return verificationRequests.isEmpty() ? null : verificationRequests.get(verificationRequests.size() - 1);
    }
}
