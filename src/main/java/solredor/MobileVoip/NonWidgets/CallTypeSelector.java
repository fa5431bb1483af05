/*
 * Tracks which of three call types the call button uses, storing it as a resource id in shared
 * preferences named after MainActivity. attachTo binds the button and label and shows the stored
 * type, getNextCallType cycles through the types, and setCallType updates the views and optionally
 * stores the type. Preferences are reached through the fragment's context, so these calls need the
 * fragment attached.
 */
package solredor.MobileVoip.NonWidgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.CallEasy.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The call-type button: VoIP, call-back and local access in turn. The chosen type is stored as
 * "iCalltype" in MainActivity's preferences, where placeCall reads it.
 */
public class CallTypeSelector {
    /**
     * Parallel arrays: index i of CALL_TYPES matches index i of LABELS, so a new type must be
     * added to both.
     */
    private static final int[] CALL_TYPES = {R.id.fab_voip_type, R.id.fab_call_back_type, R.id.fab_local_access_type};
    private static final String[] LABELS = {"VoIP", "Call-back", "Local access"};

    private final BaseFragment fragment;
    private FloatingActionButton button;
    private TextView label;

    public CallTypeSelector(BaseFragment fragment) {
        this.fragment = fragment;
    }

    private SharedPreferences preferences() {
        return fragment.requireContext().getSharedPreferences(MainActivity.class.getName(), Context.MODE_PRIVATE);
    }

    private static int indexOf(int callType) {
        for (int i = 0; i < CALL_TYPES.length; i++) {
            if (CALL_TYPES[i] == callType) {
                return i;
            }
        }
        // An unknown id falls back to index 0, so a stale stored value shows as VoIP and cycles on
        // to call-back.
        return 0;
    }

    public void attachTo(View rootView) {
        button = rootView.findViewById(R.id.fab_selected_call_type);
        label = rootView.findViewById(R.id.textview_selected_call_type);
        setCallType(getCallType(), false);
    }

    public int getCallType() {
        // VoIP when nothing has been stored yet.
        return preferences().getInt("iCalltype", R.id.fab_voip_type);
    }

    public int getNextCallType() {
        // Wraps around: from local access at index 2, (2 + 1) % 3 = 0 gives VoIP.
        return CALL_TYPES[(indexOf(getCallType()) + 1) % CALL_TYPES.length];
    }

    /**
     * Shows the type on the button and, with store, keeps it for the next call.
     */
    public void setCallType(int callType, boolean store) {
        if (store) {
            preferences().edit().putInt("iCalltype", callType).apply();
        }
        // The null checks let setCallType run before attachTo, storing the type without showing
        // it.
        if (button != null) {
            button.setContentDescription(LABELS[indexOf(callType)]);
        }
        if (label != null) {
            label.setText(LABELS[indexOf(callType)]);
        }
    }
}
