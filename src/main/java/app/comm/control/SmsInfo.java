package app.comm.control;

/**
 * The counts the engine computes for a message being written.
 */
public class SmsInfo {
    public int messageCount;
    public int charactersLeft;
    public int bytesLeft;
    public int charactersPerByte;
}
