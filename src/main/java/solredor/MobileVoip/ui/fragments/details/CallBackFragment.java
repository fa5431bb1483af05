/*
 * Shows a phone-to-phone call-back. On creation it reads the current call information from the
 * communication control. Afterwards UPDATE broadcasts, which carry each side's number and numeric
 * state id, keep the two-line text in step. An END broadcast finishes the hosting activity. The
 * End button asks the communication control to end the call-back, while endCall ends the
 * phone-to-phone call and closes the screen itself.
 */
package solredor.MobileVoip.ui.fragments.details;

import JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import shared.MobileVoip.BroadcastSubscription;
import solredor.CallEasy.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The screen of a call-back call: each side's number and state, as the engine's UPDATE tells
 * them, and an End button. It closes when the call-back ends.
 */
public class CallBackFragment extends BaseFragment {
    /**
     * Prefix of every broadcast action and extra name this screen uses, for example P + "ANR" for
     * the A side's number.
     */
    private static final String P = "solredor.MobileVoip.Phone2Phone.";

    private TextView sides;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createPlainView(inflater, container, R.string.call_back_title);
        sides = new TextView(inflater.getContext());
        ((ViewGroup) view.findViewById(R.id.detail_pane)).addView(sides);
        IPhone2PhoneControl.CallInformation info = getApp().communicationControl.getPhone2PhoneCallInformation();
        // info is null when no call-back is running; the text then stays empty until an UPDATE
        // arrives.
        if (info != null) {
            showSides(info.ASideInfo.Nr, info.ASideInfo.State.getId(), info.BSideInfo.Nr, info.BSideInfo.State.getId());
        }
        Button end = view.findViewById(R.id.action_button);
        end.setText(R.string.LayoutCall_BTN_endcall);
        end.setVisibility(View.VISIBLE);
        end.setOnClickListener(v -> getApp().communicationControl.endCallBack());
        return view;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // A missing state extra becomes 0, which stateName shows as an empty name unless some
        // SideState has id 0.
        subscription.subscribe(P + "UPDATE", intent -> showSides(intent.getStringExtra(P + "ANR"), intent.getIntExtra(P + "ASTATE", 0),
                intent.getStringExtra(P + "BNR"), intent.getIntExtra(P + "BSTATE", 0)));
        subscription.subscribe(P + "END", intent -> close());
    }

    private void showSides(String aNumber, int aState, String bNumber, int bState) {
        // The subscriptions are made in BaseFragment.onCreate, before onCreateView creates sides,
        // so an UPDATE that arrives that early is dropped.
        if (sides != null) {
            sides.setText(aNumber + ": " + stateName(aState) + "\n" + bNumber + ": " + stateName(bState));
        }
    }

    /**
     * Searches SideState for the id one value at a time; an unknown id gives an empty string
     * rather than an exception.
     */
    private static String stateName(int id) {
        for (IPhone2PhoneControl.SideState state : IPhone2PhoneControl.SideState.values()) {
            if (state.getId() == id) {
                return state.name();
            }
        }
        return "";
    }

    private void close() {
        // getActivity is null once the fragment is detached; the subscriptions last until
        // onDestroy, so an END broadcast can arrive then.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Ends the call-back call and closes the screen.
     */
    public void endCall() {
        getApp().communicationControl.endPhone2PhoneCall();
        close();
    }
}
