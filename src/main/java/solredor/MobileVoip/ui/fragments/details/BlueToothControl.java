package solredor.MobileVoip.ui.fragments.details;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.broadcast.BroadcastCallback;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The bluetooth part of the call screen: whether a bluetooth headset can take the call's audio,
 * and routing it there. Changes of the adapter or the headset's audio send
 * BLUETOOTH_BUTTON_STATE_CHANGED.
 */
public abstract class BlueToothControl extends BaseFragment {

    public enum ButtonState { Hide, Active, Inactive, NotClickable }

    public enum BluetoothState { BluetoothOff, BluetoothOn }

    private AudioManager audioManager() {
        return (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public BluetoothState getBluetoothState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() ? BluetoothState.BluetoothOn : BluetoothState.BluetoothOff;
    }

    /**
     * Hidden without a switched-on adapter; active while the audio goes to bluetooth; inactive when
     * a headset is connected; not clickable otherwise.
     */
    @SuppressWarnings("deprecation")
    public ButtonState getButtonState() {
        if (getBluetoothState() != BluetoothState.BluetoothOn) {
            return ButtonState.Hide;
        }
        if (audioManager().isBluetoothScoOn()) {
            return ButtonState.Active;
        }
        if (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
            return ButtonState.Inactive;
        }
        return ButtonState.NotClickable;
    }

    @SuppressWarnings("deprecation")
    public void setBluetoothActive(boolean active) {
        AudioManager audioManager = audioManager();
        if (active) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Sends the call's audio to the headset again, as after the headset reconnects.
     */
    public void routeAudio() {
        if (getButtonState() == ButtonState.Inactive || getButtonState() == ButtonState.Active) {
            setBluetoothActive(true);
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        BroadcastCallback stateChanged = new BroadcastCallback() {
            @Override
            public void receive(Intent intent) {
                requireContext().sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED"));
            }
        };
        subscription.subscribe(BluetoothAdapter.ACTION_STATE_CHANGED, stateChanged);
        subscription.subscribe(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, stateChanged);
    }
}
