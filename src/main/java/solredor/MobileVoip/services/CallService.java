package solredor.MobileVoip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import shared.MobileVoip.BroadcastSubscriptionManager;
import shared.MobileVoip.MobileApplication;

/**
 * Keeps the app in the foreground with the ongoing call notification while a call runs; when the
 * last call stops, it leaves the foreground and the notification goes.
 */
public class CallService extends Service {

    public class LocalBinder extends Binder {
        public CallService getService() {
            return CallService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final BroadcastSubscriptionManager subscriptions = new BroadcastSubscriptionManager(this);

    @Override
    public void onCreate() {
        super.onCreate();
        // The live count, not the extra: a call may have started since the broadcast was sent.
        subscriptions.subscribe("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT", intent -> {
            if (MobileApplication.instance.callEventNotifier.getActiveCallCount() == 0) {
                stopForeground(true);
            }
        });
        subscriptions.register();
    }

    @Override
    public void onDestroy() {
        subscriptions.unregister();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
