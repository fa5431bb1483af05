/*
 * Switches the speakerphone and microphone mute on the system AudioManager and records each choice
 * in one MediaState. getState hands out that same object, so callers see later changes.
 */
package app.comm.control;

import android.content.Context;
import android.media.AudioManager;

import app.comm.util.AppLog;

/**
 * Switches speaker and microphone mute and keeps the resulting {@link MediaState}.
 */
public class MediaControl {

    private static final String TAG = "MediaControl";

    private final AudioManager audioManager;
    /**
     * Starts with both flags false and is never read back from the AudioManager, so it reflects
     * only switches made through this class.
     */
    private final MediaState state = new MediaState();

    public MediaControl(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public MediaState getState() {
        return state;
    }

    public void toggleSpeaker() {
        setSpeaker(!state.speakerOn);
    }

    public void setSpeaker(boolean on) {
        state.speakerOn = on;
        audioManager.setSpeakerphoneOn(on);
        AppLog.debug(TAG, "Speaker " + (on ? "on" : "off"));
    }

    public void toggleMicrophone() {
        state.microphoneMuted = !state.microphoneMuted;
        audioManager.setMicrophoneMute(state.microphoneMuted);
        AppLog.debug(TAG, "Microphone " + (state.microphoneMuted ? "muted" : "unmuted"));
    }
}
