// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.LocalAccess;

public interface ILocalAccess {
    enum ELocalAccessResult {
        ServiceNotAllowdForThisLabel, AllGeoNumbersInUseForThisSource, GeoCallServerNotAvailable,
        GeoCallServerRespTimeout, LoginFailed, QueryServerTimeout, Unspecified, DecodeError, DecodeErrorFromQs,
        EncodeErrorToQs, MissingIE, MissingMessageType, NoQueryServerAvailable, Unknown, UnsupportedMessageType,
        MaxFreeCallsReached, MaxTariffReached, NotFree, Blocked, ConditionRed, DestinationNotSupported,
        GeoNumberNotRecognized, InvalidNumber, NoGeoNumberForThisArea, LowBalance
    }

    void ILocalAccessResultOk(int systemReference, String localAccessDestinationNumber);

    void ILocalAccessResultError(int reference, ELocalAccessResult localAccessResult, String description);
}
