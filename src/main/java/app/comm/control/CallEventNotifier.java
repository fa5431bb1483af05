package app.comm.control;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the app that calls start and stop, and that the call's UDP stream is disrupted: keeps the
 * active call count and sends ACTIVE_CALL_COUNT, the call-ended and the UDP disruption broadcasts.
 */
public class CallEventNotifier {
    private final Context context;
    private int activeCallCount = 0;
    private boolean udpDisrupted = false;

    public CallEventNotifier(Context context) {
        this.context = context;
    }

    public synchronized void onCallStarted() {
        activeCallCount++;
        sendActiveCallCount();
    }

    /**
     * A stop without a running call leaves the count at zero, and still tells the screens that
     * the call ended.
     */
    public synchronized void onCallStopped() {
        if (activeCallCount > 0) {
            activeCallCount--;
        }
        sendActiveCallCount();
        context.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Call_Ended"));
    }

    public synchronized int getActiveCallCount() {
        return activeCallCount;
    }

    public synchronized void setUdpDisruption(boolean disrupted) {
        udpDisrupted = disrupted;
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.UDP_DISRUPTION");
        intent.putExtra("solredor.MobileVoip.Value.UDP_DISRUPTION", disrupted);
        context.sendBroadcast(intent);
    }

    public synchronized boolean isUdpDisrupted() {
        return udpDisrupted;
    }

    private void sendActiveCallCount() {
        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        intent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
        context.sendBroadcast(intent);
    }
}
