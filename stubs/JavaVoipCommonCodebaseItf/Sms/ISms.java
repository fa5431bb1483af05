// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.Sms;

public interface ISms {
    enum SmsResult { Success, Failed, BalanceTooLow }

    void ISmsResult(int systemReference, SmsResult result, String info);
}
