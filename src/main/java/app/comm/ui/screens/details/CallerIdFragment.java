/*
 * Builds the caller-ID list from the account when the view is created. A tap sets that entry as
 * the account's caller ID and pops this screen off the back stack.
 */
package app.comm.ui.screens.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import solredor.CallEasy.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Lists the account's caller IDs; picking one makes it the caller ID and closes the screen.
 */
public class CallerIdFragment extends BaseFragment {
    public static int getLayoutIds() {
        return R.layout.fragment_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTitle = getString(R.string.caller_id_title);
        View view = inflater.inflate(getLayoutIds(), container, false);
        ((TextView) view.findViewById(R.id.title)).setText(mTitle);
        // Read once, and the click handler indexes this same list, so each position matches the
        // entry shown.
        final List<String> callerIds = getApp().userControl.getCallerIds();
        ListView list = view.findViewById(R.id.list);
        // An account with no caller IDs shows the layout's empty view instead of the list.
        list.setEmptyView(view.findViewById(R.id.empty));
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, callerIds));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                getApp().userControl.setCallerId(callerIds.get(position));
                // Once state is saved, the pop is skipped. The caller ID is still set, but the
                // screen stays open.
                if (!getParentFragmentManager().isStateSaved()) {
                    getParentFragmentManager().popBackStack();
                }
            }
        });
        return view;
    }
}
