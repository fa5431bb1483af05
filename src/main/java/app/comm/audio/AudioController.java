/*
 * Gives the app one shared handle on the voice-call audio stream. init must run before
 * getInstance, which throws until then. After that, the instance sets the stream volume as a
 * percentage of its maximum and reports whether a wired or USB headset is among the outputs. The
 * AudioManager is looked up from the stored context on every use.
 */
package app.comm.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Access to the audio stream used for calls.
 */
public class AudioController {

    /**
     * Each init call replaces it; init and getInstance both hold the class lock while touching it.
     */
    private static AudioController instance;

    private final Context context;

    private AudioController(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        // The application context keeps the singleton from holding an activity; the passed context
        // is used only when none is returned.
        Context appContext = context.getApplicationContext();
        instance = new AudioController(appContext != null ? appContext : context);
    }

    public static synchronized AudioController getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AudioController.init() has not been called");
        }
        return instance;
    }

    public int getStreamType() {
        return AudioManager.STREAM_VOICE_CALL;
    }

    /** Sets the call stream volume to the given percentage (clamped to 0..100) of its maximum. */
    public void setVolume(int percentage) {
        int clamped = Math.max(0, Math.min(100, percentage));
        AudioManager audioManager = audioManager();
        int streamType = getStreamType();
        int max = audioManager.getStreamMaxVolume(streamType);
        // Integer math truncates: 50 percent of a maximum of 15 sets 7 (750 / 100).
        audioManager.setStreamVolume(streamType, clamped * max / 100, 0);
    }

    public boolean isHeadsetConnected() {
        AudioDeviceInfo[] devices = audioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        if (devices == null) {
            return false;
        }
        for (AudioDeviceInfo device : devices) {
            int type = device.getType();
            // Only these three types count, so a Bluetooth output alone gives false.
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                return true;
            }
        }
        return false;
    }

    private AudioManager audioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
