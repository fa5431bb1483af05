// Stand-in for the provider's VoIP engine, used so the app runs under Robolectric.
package JavaVoipCommonCodebaseItf.UserAccount;

public interface IUserAccount {
    enum UserState {
        Unknown(-1), LoggedOff(0), LoggedOn(1), LoggedOnFailed(2), NoInternet(3), LoggingOn(4);

        private final int id;

        UserState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static UserState parse(int id) {
            for (UserState state : values()) {
                if (state.id == id) {
                    return state;
                }
            }
            return Unknown;
        }
    }

    enum OutboxStatus {
        New(0), Opened(1), Deleted(2);

        private final int id;

        OutboxStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    void IUserAccountStateChanged(UserState state);

    void IUserAccountBalanceChanged();
}
