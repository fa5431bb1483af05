package shared.MobileVoip;

import shared.MobileVoip.broadcast.BroadcastCallback;

/**
 * The name the fragments use for the broadcast callback.
 */
public final class Broadcasts {
    public interface Receiver extends BroadcastCallback {
    }
}
