package app.comm.control;

/**
 * Speaker and microphone state of the current call.
 */
public class MediaState {
    public boolean speakerOn;
    public boolean microphoneMuted;
}
