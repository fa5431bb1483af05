package app.comm.control;

/**
 * The kind and direction of the current call, sent as CURRENT_CALLTYPE.
 */
public enum CallDirection {
    None(0),
    VoIPOut(1),
    P2PIncoming(2);

    private final int value;

    CallDirection(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
