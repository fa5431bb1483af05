package app.comm.control;

/**
 * The state of the VoIP call. The broadcasts carry the value, not the ordinal.
 */
public enum CallState {
    Idle(0),
    Dialing(1),
    Ringing(2),
    Connected(3),
    Ended(4);

    private final int value;

    CallState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static CallState fromValue(int value) {
        for (CallState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return Idle;
    }
}
