/*
 * Collects callbacks per broadcast action through subscribe and, on register, builds one
 * IntentFilter from every subscribed action and registers a single receiver that hands each
 * matching intent to that action's callbacks. Subscriptions must come before register because the
 * filter is fixed then: an action first subscribed afterwards is never delivered, though a
 * callback added to an already subscribed action still is. unregister drops the receiver so
 * register can run again.
 */
package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import shared.MobileVoip.broadcast.BroadcastCallback;

/**
 * Collects subscriptions and registers one receiver for all of them with the context.
 */
public class BroadcastSubscriptionManager implements BroadcastSubscription {

    private final Context context;
    /**
     * LinkedHashMap keeps the actions in subscription order; duplicates are allowed, so a callback
     * subscribed twice runs twice.
     */
    private final Map<String, List<BroadcastCallback>> callbacks = new LinkedHashMap<>();
    private BroadcastReceiver receiver = null;

    public BroadcastSubscriptionManager(Context context) {
        this.context = context;
    }

    @Override
    public void subscribe(String action, BroadcastCallback callback) {
        List<BroadcastCallback> list = callbacks.get(action);
        if (list == null) {
            list = new ArrayList<>();
            callbacks.put(action, list);
        }
        list.add(callback);
    }

    public void register() {
        // A second register would add a second receiver, and with no subscriptions the filter
        // would match nothing.
        if (receiver != null || callbacks.isEmpty()) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        for (String action : callbacks.keySet()) {
            filter.addAction(action);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                List<BroadcastCallback> list = callbacks.get(intent.getAction());
                if (list != null) {
                    // Iterating a copy means a callback that subscribes during delivery can't
                    // cause a ConcurrentModificationException.
                    for (BroadcastCallback callback : new ArrayList<>(list)) {
                        callback.receive(intent);
                    }
                }
            }
        };
        context.registerReceiver(receiver, filter);
    }

    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing the field lets register build a new receiver later.
            receiver = null;
        }
    }
}
