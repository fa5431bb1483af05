package solredor.MobileVoip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps the app in the foreground with the ongoing call notification while a call runs.
 */
public class CallService extends Service {

    public class LocalBinder extends Binder {
        public CallService getService() {
            return CallService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
