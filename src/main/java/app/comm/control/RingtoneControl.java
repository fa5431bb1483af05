/*
 * Plays two kinds of sound: the device's default ringtone for incoming calls, and tones from a
 * single ToneGenerator for ringback, busy, end and error. The ringing and ringbackPlaying flags
 * record what is playing, so repeated start and stop calls are harmless. The generator is created
 * on first use and then kept. A new tone replaces the current one, so starting any tone clears the
 * ringback flag.
 */
package app.comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;

import app.comm.util.AppLog;

/**
 * Plays the incoming call ringtone and the call progress tones (ringback, busy, end, error).
 */
public class RingtoneControl {

    private static final String TAG = "RingtoneControl";
    /**
     * Busy, end and error tones each play for one second and then stop by themselves.
     */
    private static final int TONE_DURATION_MS = 1000;
    private static final int TONE_VOLUME = 80;

    private final Context context;
    private Ringtone ringtone;
    private ToneGenerator toneGenerator;
    /**
     * True only while a ringtone was found and started, so a failed startRinging leaves it false
     * and a later call tries again.
     */
    private boolean ringing;
    /**
     * Tracks only the looping ringback, so stopRingback can tell whether the tone now playing is
     * its own.
     */
    private boolean ringbackPlaying;

    public RingtoneControl(Context context) {
        this.context = context;
    }

    public void startRinging() {
        if (ringing) {
            return;
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // getDefaultUri can return null when no ringtone is set, and getRingtone is skipped in
        // that case.
        Ringtone current = uri != null ? RingtoneManager.getRingtone(context, uri) : null;
        if (current == null) {
            AppLog.error(TAG, "No default ringtone available");
            return;
        }
        ringtone = current;
        ringtone.play();
        ringing = true;
        AppLog.debug(TAG, "Ringing started");
    }

    public void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (ringing) {
            AppLog.debug(TAG, "Ringing stopped");
        }
        // Reset even when nothing was ringing, so calling stop twice is harmless.
        ringing = false;
    }

    public void startRingback() {
        // A duration of -1 takes the no-duration startTone branch, so the ringback loops until
        // stopRingback or another tone replaces it.
        if (startTone(ToneGenerator.TONE_SUP_RINGTONE, -1)) {
            ringbackPlaying = true;
        }
    }

    public void stopRingback() {
        // Example: ringback, then playBusyTone. The flag is now false, so a later stopRingback
        // leaves the busy tone playing out its second.
        if (ringbackPlaying && toneGenerator != null) {
            toneGenerator.stopTone();
            AppLog.debug(TAG, "Ringback stopped");
        }
        ringbackPlaying = false;
    }

    public void playBusyTone() {
        startTone(ToneGenerator.TONE_SUP_BUSY, TONE_DURATION_MS);
    }

    public void playEndTone() {
        startTone(ToneGenerator.TONE_PROP_PROMPT, TONE_DURATION_MS);
    }

    public void playErrorTone() {
        startTone(ToneGenerator.TONE_SUP_ERROR, TONE_DURATION_MS);
    }

    public boolean isRingbackPlaying() {
        return ringbackPlaying;
    }

    /**
     * Starts a tone (a negative duration plays until stopped) and reports whether it started. Starting a tone replaces the one playing,
     * so the ringback counts as stopped afterwards.
     */
    private boolean startTone(int tone, int durationMs) {
        ToneGenerator generator = getToneGenerator();
        if (generator == null) {
            return false;
        }
        // Cleared before the start attempt, so a failed start also leaves the ringback counted as
        // stopped.
        ringbackPlaying = false;
        boolean started = durationMs < 0 ? generator.startTone(tone) : generator.startTone(tone, durationMs);
        if (!started) {
            AppLog.error(TAG, "Tone " + tone + " could not be started");
            return false;
        }
        AppLog.debug(TAG, "Tone " + tone + " started");
        return true;
    }

    /**
     * If the constructor throws, the field stays null, the caller gets null, and the next tone
     * tries to create it again.
     */
    private ToneGenerator getToneGenerator() {
        if (toneGenerator == null) {
            try {
                // Plays on the voice-call stream at volume 80, on ToneGenerator's 0 to 100 scale.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_VOLUME);
            } catch (RuntimeException e) {
                AppLog.error(TAG, "Cannot create ToneGenerator: " + e.getMessage());
            }
        }
        return toneGenerator;
    }
}
