package shared.MobileVoip;

import shared.MobileVoip.broadcast.BroadcastCallback;

/**
 * Where activities, fragments and controls list the broadcasts they want.
 */
public interface BroadcastSubscription {
    void subscribe(String action, BroadcastCallback callback);
}
