// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.P2P;

public interface IP2P {
    enum SessionType {
        sessionTypeCall(0), sessionTypeChat(1);

        private final int id;

        SessionType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    enum SessionResult { Accepted, AcceptedOtherDevice, Missed, Reject, Failed }

    enum CallResult { callResultNormal, callResultBusy, callResultRejected }

    void IP2PCallStatistics(SessionType sessionType, String otherParty, String otherPartyName, SessionResult sessionResult);

    void IP2PEndSession(int systemReference, SessionType sessionType, String otherParty, SessionResult sessionResult, String information);

    void IP2PIncommingSession(int systemReference, SessionType sessionType, String otherParty, String otherPartyName, String information);

    void IP2PSessionAccepted(int systemReference, SessionType sessionType, String otherParty, String information);

    void IP2PSessionAlerting(int systemReference, SessionType sessionType, String otherParty, String information);

    void IP2PSessionError(int systemReference, SessionType sessionType, String otherParty, int error, String errorString);

    void IP2PSessionServerInformation(int systemReference, SessionType sessionType, String otherParty, String information);
}
