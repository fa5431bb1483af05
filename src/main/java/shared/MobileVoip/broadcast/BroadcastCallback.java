package shared.MobileVoip.broadcast;

import android.content.Intent;

/**
 * Receives one subscribed broadcast.
 */
public interface BroadcastCallback {
    void receive(Intent intent);
}
