/*
 * Reports volume changes of one audio stream: register records the stream, the listener and the
 * current volume and observes every change under the system settings URI; onChange rereads the
 * stream volume and calls the listener only when it differs from the last value seen, passing it
 * as a percentage of the stream's maximum. unregister stops observing and drops the listener.
 * Calling register again swaps stream and listener without observing twice.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.comm.util.AppLog;

/**
 * Watches the system settings for volume changes of one audio stream and reports them as a percentage.
 */
public class VolumeObserver extends ContentObserver {

    private static final String TAG = "VolumeObserver";

    public interface Listener {
        void onVolumeChanged(int audioStreamType, int percentage);
    }

    private final Context context;
    private final AudioManager audioManager;
    private int streamType;
    private int lastVolume;
    private Listener listener;
    private boolean registered;

    public VolumeObserver(Context context) {
        // A main-looper handler makes onChange, and so the listener, run on the main thread.
        super(new Handler(Looper.getMainLooper()));
        Context appContext = context.getApplicationContext();
        // The application context keeps the observer from holding an activity; the given context
        // is used only when there is none.
        this.context = appContext != null ? appContext : context;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void register(int streamType, Listener listener) {
        this.streamType = streamType;
        this.listener = listener;
        // Baseline, so a settings change that leaves this stream's volume alone is not reported.
        this.lastVolume = audioManager.getStreamVolume(streamType);
        if (!registered) {
            // With descendants included, unrelated settings changes arrive too, which is why
            // onChange compares volumes.
            context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this);
            registered = true;
        }
        AppLog.debug(TAG, "Registered for stream " + streamType + ", volume " + lastVolume);
    }

    public void unregister() {
        if (registered) {
            context.getContentResolver().unregisterContentObserver(this);
            registered = false;
        }
        listener = null;
        AppLog.debug(TAG, "Unregistered");
    }

    @Override
    public void onChange(boolean selfChange) {
        // A local copy keeps a concurrent unregister from nulling the listener between the check
        // and the call.
        Listener current = listener;
        if (current == null) {
            return;
        }
        int volume = audioManager.getStreamVolume(streamType);
        if (volume == lastVolume) {
            return;
        }
        lastVolume = volume;
        int max = audioManager.getStreamMaxVolume(streamType);
        // Integer division rounds down: volume 7 of 15 gives 46; a maximum of 0 gives 0 instead of
        // dividing by zero.
        int percentage = max > 0 ? volume * 100 / max : 0;
        AppLog.debug(TAG, "Stream " + streamType + " volume " + volume + "/" + max);
        current.onVolumeChanged(streamType, percentage);
    }
}
