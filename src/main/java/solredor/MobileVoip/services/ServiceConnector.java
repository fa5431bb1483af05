/*
 * Binds a context to CallService and keeps the service reference the binder hands back. isBound
 * turns true only once onServiceConnected delivers a LocalBinder, which happens after bind
 * returns, and unbind releases the binding and clears the reference.
 */
package solredor.MobileVoip.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * An activity's binding to the CallService.
 */
public class ServiceConnector implements ServiceConnection {
    private final Context context;
    private CallService service = null;
    private boolean bindRequested = false;

    public ServiceConnector(Context context) {
        this.context = context;
    }

    public void bind() {
        // bindService returns false when the service can't be bound; unbind then skips
        // unbindService, which throws for a connection that isn't bound.
        bindRequested = context.bindService(new Intent(context, CallService.class), this, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        if (bindRequested) {
            context.unbindService(this);
            bindRequested = false;
        }
        // Cleared even when no bind succeeded, so isBound is false afterwards.
        service = null;
    }

    public boolean isBound() {
        return service != null;
    }

    public CallService getService() {
        return service;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Only the in-process LocalBinder yields the service; any other binder leaves the
        // reference null.
        if (binder instanceof CallService.LocalBinder) {
            service = ((CallService.LocalBinder) binder).getService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the reference is dropped; the bind request stands, so unbind is still needed.
        service = null;
    }
}
