package app.comm.control;

/**
 * The states of the P2P session state machine. The broadcasts carry the value.
 */
public enum P2PState {
    idle(0),
    incomming(1),
    dialing(2),
    wakingupdevice(3),
    ringing(4),
    connected(5);

    private final int value;

    P2PState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
