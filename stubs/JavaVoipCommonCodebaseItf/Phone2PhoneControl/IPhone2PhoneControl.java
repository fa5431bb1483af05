// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.Phone2PhoneControl;

public interface IPhone2PhoneControl {
    enum EndCause {
        Unknown(0), Normal(1), Busy(2), NoAnswer(3), SystemFailure(4), ExternalProtocolCause(5),
        BalanceTooLow(7), InvalidNumber(8), ServiceNotAllowdForThisLabel(10), NotFound(14);

        private final int id;

        EndCause(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    enum EndLocation {
        Unknown(0), ASide(1), BSide(2), Server(3);

        private final int id;

        EndLocation(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    enum SideState {
        Idle(0), Calling(1), Ringing(2), Connected(3), Ended(4);

        private final int id;

        SideState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    class ChargeInfo {
        public long SetupCharge;
        public long Tariff;
        public int Interval;
    }

    class SideInfo {
        public String Nr;
        public SideState State;
        public int ConnectedSecs;
        public ChargeInfo Charge;
    }

    class CallInformation {
        public SideInfo ASideInfo;
        public SideInfo BSideInfo;
    }

    void IPhone2PhoneControlCallEnd(int systemReference, EndCause endCause, EndLocation endLocation);

    void IPhone2PhoneControlCallUpdate(int systemReferenceId, CallInformation callInfo);
}
