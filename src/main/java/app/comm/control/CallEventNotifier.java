package app.comm.control;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import solredor.CallEasy.R;

/**
 * Tells the app that calls start and stop, and the user that the call's UDP stream is disrupted:
 * keeps the active call count, sends ACTIVE_CALL_COUNT and the call-ended broadcast, and shows a
 * notification while the call is disrupted.
 */
public class CallEventNotifier {
    /**
     * The ongoing call notifications use the ids 1 and 2.
     */
    private static final int UDP_DISRUPTION_ID = 3;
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
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!disrupted) {
            manager.cancel(UDP_DISRUPTION_ID);
            return;
        }
        String text = context.getString(R.string.CallEventNotifier_UdpDisruption);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("udp_disruption", text, NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(UDP_DISRUPTION_ID, new NotificationCompat.Builder(context, "udp_disruption")
                .setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp)
                .setContentTitle(context.getString(R.string.hello))
                .setContentText(text)
                .build());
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
