/*
 * Fills a string list from PushControl's cached notibox messages, first when the view is built and
 * again on each reload. The notibox-updated broadcast redraws the list from the cache. The push
 * hide-empty-list broadcast asks PushControl for a fresh fetch, which then sends the
 * notibox-updated broadcast and so redraws this list.
 */
package app.comm.ui.screens.details;

import JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.broadcast.BroadcastCallback;
import solredor.CallEasy.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Lists the notibox messages, and reloads when new ones arrive.
 */
public class NotificationsFragment extends BaseFragment {
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = getString(R.string.notifications_title);
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(mTitle);
        ListView list = view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.empty));
        // Starts empty, and refreshPage fills it.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        // Shows what PushControl already holds, with no new fetch.
        refreshPage(true);
        return view;
    }

    /**
     * One line a message: its subject, or its text when it has no subject.
     */
    @Override
    public void refreshPage(boolean force) {
        // Guards calls that arrive before onCreateView has made the adapter.
        if (adapter == null) {
            return;
        }
        // getMessages hands back a copy, so a requestMessages on another thread does not change
        // the list during this loop.
        List<NotiboxMessage> messages = getApp().pushControl.getMessages();
        adapter.clear();
        for (NotiboxMessage message : messages) {
            // Example: subject "" and content "Welcome" gives the line "Welcome". A null subject
            // falls back to the content the same way.
            adapter.add(message.subject != null && !message.subject.isEmpty() ? message.subject : message.content);
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        BroadcastCallback reload = new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                refreshPage(true);
            }
        };
        subscription.subscribe("solredor.MobileVoip.BroadCastId.NOTIBOX_UPDATED", reload);
        subscription.subscribe("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List", new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                // Fetches again with refreshList true. The notibox-updated broadcast that follows
                // runs the reload callback above.
                getApp().pushControl.requestMessages(true);
            }
        });
    }
}
