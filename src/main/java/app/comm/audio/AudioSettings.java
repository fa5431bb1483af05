/*
 * Reads audio settings. The proximity switch and microphone volume come from private preferences,
 * with defaults when nothing is stored. The call volume is not stored but computed live from the
 * voice-call stream. init must run before getInstance.
 */
package app.comm.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

/**
 * Audio related user settings, kept in the "audio_settings" preferences.
 */
public class AudioSettings {

    private static final String PREFERENCES_NAME = "audio_settings";
    private static final String KEY_PROXIMITY = "proximity";
    private static final String KEY_MICROPHONE_VOLUME = "microphone_volume";

    private static AudioSettings instance;

    private final Context context;

    private AudioSettings(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        instance = new AudioSettings(appContext != null ? appContext : context);
    }

    public static synchronized AudioSettings getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AudioSettings.init() has not been called");
        }
        return instance;
    }

    public boolean isProximitySensorEnabled() {
        // Enabled unless a false value was stored.
        return preferences().getBoolean(KEY_PROXIMITY, true);
    }

    /**
     * @param microphone true for the stored microphone volume, false for the current call stream volume
     * @return the volume in percent
     */
    public int getVolumePercentage(boolean microphone) {
        if (microphone) {
            // 100 when no value was stored.
            return preferences().getInt(KEY_MICROPHONE_VOLUME, 100);
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        // Guards the division below when the stream reports no range.
        if (max <= 0) {
            return 0;
        }
        // The percentage truncates: volume 5 of maximum 7 gives 71 (500 / 7).
        return audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 100 / max;
    }

    /**
     * Fetched on each call rather than cached.
     */
    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
