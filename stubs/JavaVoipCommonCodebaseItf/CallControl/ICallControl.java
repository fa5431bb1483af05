// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.CallControl;

public interface ICallControl {
    void Ringing(int iSystemReference);

    void Connected(int iSystemReference);

    void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);

    void End(int iSystemReference, int iEndCause, String sInfo);

    void TotalCharge(int systemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs);

    void IChargeInfoFailed(int systemReference);

    void IChargeInfoSuccess(int systemReference, long setupCharge, long tariff, int duration);
}
