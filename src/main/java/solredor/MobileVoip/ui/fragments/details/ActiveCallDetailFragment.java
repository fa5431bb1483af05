/*
 * Runs the in-call screen. onCreateView builds audio buttons, a DTMF keypad, charge and quality
 * displays and the caller name or number. Broadcast subscriptions, a headset receiver, a proximity
 * listener and a volume observer keep these views current. A single uiHandler reposts
 * durationTicker every second while the call is Connected, and the proximity Hide, onPause and
 * scheduleFinish remove it. A call-ended broadcast, or a resume while the call is Ended or Idle,
 * leads to scheduleFinish; 1.5 seconds later it resets speaker and mute and closes the call
 * screen. HeadsetReceiver and updateMediaButtons share headsetInUse and headsetAndSpeakerInUse,
 * and those flags survive recreation through the saved-state bundle.
 */
package solredor.MobileVoip.ui.fragments.details;

import JavaVoipCommonCodebaseItf.CLock;
import JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.comm.audio.AudioController;
import app.comm.audio.AudioSettings;
import app.comm.control.CallState;
import app.comm.control.AppCommunicationControl;
import app.comm.control.CallScreenManager;
import app.comm.control.Contact;
import app.comm.control.Features;
import app.comm.control.MediaState;
import app.comm.logging.ObjectLog;
import app.comm.util.AppLog;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.CallEasy.R;
import solredor.MobileVoip.NonWidgets.CallSession;
import solredor.MobileVoip.NonWidgets.CallTypeSelector;
import solredor.MobileVoip.NonWidgets.VolumeObserver;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.CallActivity;

import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.ProximityHelper;
import shared.MobileVoip.broadcast.BroadcastCallback;

public class ActiveCallDetailFragment extends BlueToothControl implements VolumeObserver.Listener {
    /**
     * Static, so it is loaded from resources only by the first onCreateView that finds it null and
     * is then kept for every later instance of this fragment.
     */
    private static String greeting;

    /**
     * Layout inflated by onCreateView; it is static so the resource can be looked up without a
     * fragment instance.
     */
    public static int getLayoutIds() {
        return R.layout.detail_fragment_activecall;
    }

    /**
     * Set by scheduleFinish and cleared by finishCallRunnable once the screen is closed. A second
     * end signal during the 1.5-second delay therefore does not post another close, and onResume
     * checks the flag before it asks for a finish.
     */
    private boolean finishScheduled = false;

    /**
     * Carries durationTicker on the looper of the thread that constructs the fragment. Its monitor
     * is also the lock held around every post and removal of the ticker, from state changes,
     * proximity events and lifecycle callbacks.
     */
    private final Handler uiHandler = new Handler();

    //region UI Controls
    private EditText phoneNumberEdit;
    /**
     * Shows the caller name when one differs from the number, and the number otherwise.
     * appendDigit writes keypad characters here whenever phoneNumberEdit is not visible.
     */
    private EditText numberOrNameEdit;
    private TextView durationView;
    private ImageButton digit1Button;
    private ImageButton digit2Button;
    private ImageButton digit3Button;
    private ImageButton digit4Button;
    private ImageButton digit5Button;
    private ImageButton digit6Button;
    private ImageButton digit7Button;
    private ImageButton digit8Button;
    private ImageButton digit9Button;
    private ImageButton digit0Button;
    private ImageButton starButton;
    private ImageButton poundButton;
    private CallTypeSelector callTypeSelector;
    private TextView connectionFee;
    private TextView callingCharge;
    private RatingBar qualityBar;
    /**
     * Row that refreshButtons hides or shows from the Bluetooth button state.
     */
    private LinearLayout bluetoothLayout;
    private ImageView contactAvatar;
    private TextView qualityText;
    private ImageButton microphoneButton;
    private ImageButton dialerButton;
    private ImageButton bluetoothButton;
    private ImageButton speakerButton;
    /**
     * Created in onCreateView and registered in onStart with this fragment as its listener, so
     * onVolumeChanged receives stream volume changes. It is unregistered in onDestroy.
     */
    private VolumeObserver headsetMonitor;
    /**
     * Found by resource name at runtime rather than by a generated id, so it can be null in a
     * layout without that id; every use checks for null.
     */
    private TextView callingStateView;

    //endregion
    //region Variables
    private boolean sensorRegistered = false;

    boolean callInProgress;

    private Contact contactInfo;

    /**
     * Filled in onResume. onPause unregisters only when sensorList holds at least one sensor, and
     * that can only happen after the same resume set sensorManager.
     */
    SensorManager sensorManager = null;
    List<Sensor> sensorList;
    /**
     * Last state passed to onCallStateChanged. It starts null, so the first state reported to a
     * new instance always counts as a change.
     */
    CallState callState = null;

    /**
     * Posts only finishCallRunnable. It is kept apart from uiHandler, which carries the duration
     * ticker.
     */
    private Handler timerHandler = new Handler();
    /**
     * Set by endCall and reset in onCreateView. The end-call button ignores taps while it is true,
     * so stopCall is sent once for each created view.
     */
    boolean endingCall = false;
    /**
     * Written by HeadsetReceiver and updateMediaButtons, saved in onSaveInstanceState, and read
     * back in onCreateView and onResume. headsetAndSpeakerInUse records that the speaker was on
     * while a headset was plugged, so plugging the headset in again can turn the speaker back on.
     */
    boolean headsetAndSpeakerInUse = false;
    boolean headsetInUse = false;
    //endregion

    private void setButtonActive(ImageButton myButton, Boolean selected) {
        // The selected state drives both the selector drawable and the tint. Selected buttons get
        // the ActiveCallImageSelected color, all others ActiveCallImage.
        myButton.setSelected(selected);

        if (selected) {
            myButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImageSelected));
        } else {
            myButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        }
    }

    /**
     * Switches between the call info and the DTMF pane.
     *
     * @param bShow true to show the DTMF pane
     */
    private void showDtmfPane(boolean bShow) {
        // The panes are looked up in the current view on each call. If the layout lacks either
        // pane nothing changes, so this method never leaves both panes hidden or both shown.
        View callInfo = getView().findViewById(R.id.callinfo);
        View dtmfPane = getView().findViewById(R.id.dtmf_pane);

        if (bShow) {
            if ((callInfo != null) && (dtmfPane != null)) {
                callInfo.setVisibility(View.GONE);
                dtmfPane.setVisibility(View.VISIBLE);
            }
        } else {
            if ((callInfo != null) && (dtmfPane != null)) {
                callInfo.setVisibility(View.VISIBLE);
                dtmfPane.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets speaker and microphone state and ends the current call.
     */
    private void endCall() {
        // endingCall is set first so the end button cannot start a second stop. The shared speaker
        // and mute flags and the call session are cleared before stopCall, so the next call starts
        // with the speaker off and the microphone live.
        AppLog.debug("APPCOM", "[" + this.getClass().getName() + "] EndCall()");

        endingCall = true;

        this.getApp().mediaControl.getState().speakerOn = false;
        this.getApp().mediaControl.getState().microphoneMuted = false;

        CallSession.getInstance().reset();

        this.getApp().communicationControl.stopCall();
    }

    /**
     * Shows the time elapsed since the call started.
     */
    private void updateCallDuration() {
        // result ends up true only when the application, its communication control and a call
        // start time are all present. In every other case the label shows 0:00:00.
        MobileVoipApplication app = getApp();
        long startTime = 0L;
        boolean result;

        if (app != null) {
            final AppCommunicationControl appControl = app.communicationControl;
            if (appControl != null) {
                if (appControl.getCallStartTime() != null) {
                    startTime = appControl.getCallStartTime().getTime();
                    result = true;
                } else {
                    result = false;
                }
            } else {
                AppLog.error("FRAGMENT", "Unable to get AppCommunicationControl");
                result = false;
            }
        } else {
            AppLog.error("FRAGMENT", "Unable to get MobileVoipApplication");
            result = false;
        }

        if (result) {
            // Elapsed milliseconds are split into h:mm:ss. Example: 3,725,000 ms gives hours 1,
            // minutes 3725000/60000 − 60 = 62 − 60 = 2, and seconds 3725 − 3600 − 120 = 5. That is
            // shown as 1:02:05, with minutes and seconds padded to two digits and hours left
            // unpadded.
            int timeSum = (int) (System.currentTimeMillis() - startTime);

            int hours = timeSum / 3600000;
            int minutes = timeSum / 60000 - hours * 60;
            int seconds = timeSum / 1000 - hours * 3600 - minutes * 60;

            // The builder is reused on every tick and cleared first, so each second formats into
            // the same buffer without allocating a new one.
            durationBuilder.setLength(0);
            durationBuilder.append(hours);
            durationBuilder.append(':');
            if (minutes < 10)
                durationBuilder.append('0');

            durationBuilder.append(minutes);
            durationBuilder.append(':');
            if (seconds < 10)
                durationBuilder.append('0');
            durationBuilder.append(seconds);

            if (durationView != null) {
                durationView.setText(durationBuilder.toString());
            }
        } else {
            durationView.setText("0:00:00");
        }
    }

    /**
     * Reused formatting buffer for updateCallDuration, which the ticker calls every second.
     */
    private StringBuilder durationBuilder = new StringBuilder();


    /**
     * Inserts the passed DTMF character into the shown number at the cursor position.
     *
     * @param digit      is the DTMF character to add to the number
     */
    private void appendDigit(String digit) {
        // Targets phoneNumberEdit when it is visible, which is the case when a name occupies
        // numberOrNameEdit. Otherwise the digits go to numberOrNameEdit.
        EditText receiver = phoneNumberEdit;
        if (receiver.getVisibility() != View.VISIBLE) {
            receiver = numberOrNameEdit;
        }

        // An empty or null string adds nothing, so no text or stored dialed number changes.
        if ((digit != null) && (!digit.isEmpty()))    // if empty no key- / button- press happened.
        {
            // Without focus, the cursor is first moved to the end so the key press appends instead
            // of landing at a stale position.
            if (!receiver.hasFocus()) {
                receiver.setSelection(receiver.length());
            }

            int selStart = receiver.getSelectionStart();
            int selEnd = receiver.getSelectionEnd();

            // A collapsed selection means insertion. Example: text 12 with the cursor at 1 and
            // digit 5 gives 152, the cursor moves to 2, and 152 is stored as the dialed number.
            if (selStart == selEnd) {
                // insert the char at the cursor position
                StringBuilder str = new StringBuilder(receiver.getText().toString());
                str.insert(selStart, digit);
                receiver.setText(str);
                //move cursor position +1
                receiver.setSelection(selStart + 1);
                // store the modified string
                getApp().contacts.setDialedNumber(receiver.getText().toString());
            }
            else {
                // check the selection
                if ((selStart >= 0) && (selEnd >= 0)) {
                    // replace the selected text with the char
                    StringBuilder str = new StringBuilder(receiver.getText().toString());
                    // This check keeps StringBuilder.replace inside the text. Example: text 123
                    // with 0..2 selected and digit 9 becomes 93, and the cursor is placed at 1.
                    if ((str.length() > 0) && (selStart < str.length()) && (selEnd <= str.length())) {
                        str.replace(selStart, selEnd, digit);
                        receiver.setText(str);
                        //move cursor position +1
                        receiver.setSelection(selStart + 1);
                        // store the modified string
                        getApp().contacts.setDialedNumber(receiver.getText().toString());
                    }
                }
            }
        }
    }

    /**
     * Shows the setup charge and the charge, hiding empty ones.
     *
     * @param setupCharge
     * @param charge
     */
    void setChargeTexts(String setupCharge, String charge) {
        // Each charge is shown only when it is non-null and non-empty. Otherwise its view is
        // collapsed with GONE and its previous text is left in place.
        if ((setupCharge != null) && (setupCharge.compareTo("") != 0)) {
            connectionFee.setText(setupCharge);

            connectionFee.setVisibility(View.VISIBLE);
        } else {
            connectionFee.setVisibility(View.GONE);
        }
        if ((charge != null) && (charge.compareTo("") != 0)) {
            callingCharge.setText(charge);

            callingCharge.setVisibility(View.VISIBLE);
        } else {
            callingCharge.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the quality text and maps the quality value (0-10) to a rating of 1-5.
     *
     * @param networkQuality
     * @param callQuality
     * @param quality
     */
    void updateCallQuality(String networkQuality, String callQuality, int quality) {
        // Both strings write the same view. The call-quality check runs second, so its text
        // replaces the network text, and an empty call-quality string hides the view even when a
        // network text was given.
        if (qualityText != null) {
            if ((networkQuality != null) && (networkQuality.compareTo("") != 0)) {
                qualityText.setText(networkQuality);

                qualityText.setVisibility(View.VISIBLE);
            } else {
                qualityText.setVisibility(View.GONE);
            }
            if ((callQuality != null) && (callQuality.compareTo("") != 0)) {
                qualityText.setText(callQuality);

                qualityText.setVisibility(View.VISIBLE);
            } else {
                qualityText.setVisibility(View.GONE);
            }
        }

        if (qualityBar != null) {
            // Maps 0-10 onto 1-5 stars: 0-1 gives 1, 2-4 gives 2, 5-6 gives 3, 7-9 gives 4 and 10
            // gives 5. A value outside 0-10 matches no case and leaves the rating as it was;
            // onCreateView starts it at 0.
            switch (quality) {
                case 0:
                case 1:
                    qualityBar.setRating(1);
                    break;
                case 2:
                case 3:
                case 4:
                    qualityBar.setRating(2);
                    break;
                case 5:
                case 6:
                    qualityBar.setRating(3);
                    break;
                case 7:
                case 8:
                case 9:
                    qualityBar.setRating(4);
                    break;
                case 10:
                    qualityBar.setRating(5);
                    break;
            }
        }
    }

    /**
     * refreshes the enable/disable status of audio control buttons like speaker,
     * micrphone, bluetooth etc.
     */
    void refreshButtons() {
        // Sets the visibility and enabled state of the Bluetooth row from the state inherited from
        // BlueToothControl. It then repaints the media buttons from the shared media state so the
        // highlights match.
        switch (this.getButtonState()) {
            case Hide: {
                bluetoothLayout.setVisibility(View.GONE);
            }
            break;
            case Active: {
                // enable the bluetooth button and switch the speaker off
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(true);
                // With Bluetooth active a speaker that is on is switched off. The toggle is
                // guarded by the current speakerOn flag, so it only ever turns the speaker off
                // here.
                if (getApp().mediaControl.getState().speakerOn) {
                    getApp().mediaControl.toggleSpeaker();
                }
            }
            break;
            case Inactive: {
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(true);
            }
            break;
            case NotClickable: {
                bluetoothLayout.setVisibility(View.VISIBLE);
                bluetoothButton.setEnabled(false);
            }
            break;
        }

        updateMediaButtons(getApp().mediaControl.getState());
    }

    /**
     * Called when the volume of an audio stream has changed.
     *
     * @param audioStreamType
     * @param percentage
     */
    @Override
    public void onVolumeChanged(int audioStreamType, int percentage) {
        AppLog.info("CALL", "audioStreamType: " + audioStreamType + ", volume: " + percentage);

        // The new percentage goes to the audio controller whichever stream type reported the
        // change.
        AudioController.getInstance().setVolume(percentage);
    }


    /**
     * Sets the new call state
     *
     * @param newState is the new state
     * @return true, if the state changed to a state other than Connected.
     */
    public boolean onCallStateChanged(CallState newState) {
        // processed becomes true only for a change to a state other than Connected. A change to
        // Connected, or a repeat of any state, returns false.
        boolean processed = false;
        if (callState != newState) {
            if (callingStateView != null) {
                // The label reads the state from communication control, not from newState, so it
                // shows whatever state is current there.
                callingStateView.setText(getApp().communicationControl.getCallState().toString());
                if (!callingStateView.isShown()) {
                    callingStateView.setVisibility(View.VISIBLE);
                }
            }

            callState = newState;

            switch (newState) {
                case Connected:
                    // The ticker is restarted one second out. Removing it first leaves exactly one
                    // pending tick, even when Connected arrives again.
                    synchronized (uiHandler) {
                        uiHandler.removeCallbacks(durationTicker);
                        uiHandler.postDelayed(durationTicker, 1000);
                    }
                    break;
                default:
                    processed = true;
                    break;
            }
        } else {
            // A repeated Connected also restarts the ticker. For example, when onCreateView
            // replays the current state on an instance whose callState is already Connected, the
            // clock starts ticking again.
            if (newState == CallState.Connected) {
                synchronized (uiHandler) {
                    uiHandler.removeCallbacks(durationTicker);
                    uiHandler.postDelayed(durationTicker, 1000);
                }
            }
        }
        return processed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppLog.info("VIEW", "Creating ActiveCall Fragment");
        if (greeting == null) {
            greeting = getResources().getString(R.string.hello);
        }

        View rootView = inflater.inflate(getLayoutIds(), container, false);

        // Arguments stand in for saved state on first creation. The same keys (setupcharge, charge
        // and the two headset flags) therefore seed the view from either source.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        String setupcharge = null;
        String charge = null;
        if (savedInstanceState != null) {
            // restore the last state
            setupcharge = savedInstanceState.getString("setupcharge");
            charge = savedInstanceState.getString("charge");
            headsetInUse = savedInstanceState.getBoolean("headsetInUse");
            headsetAndSpeakerInUse = savedInstanceState.getBoolean("headsetAndSpeakerInUse");

        }
        microphoneButton = rootView.findViewById(R.id.imagebuttonmicrophone);
        microphoneButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));

        microphoneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // At a microphone volume of 0 the button opens VolumeControlFragment instead of
                // toggling mute. Otherwise it toggles mute, logs an on or off event and repaints
                // from the new state.
                int microphoneVolume = AudioSettings.getInstance().getVolumePercentage(true);
                if (microphoneVolume == 0) {
                    getBaseActivity().showDetailFragment(VolumeControlFragment.class, null, null, null, null);
                } else {
                    getApp().mediaControl.toggleMicrophone();
                    final MediaState mediaState = getApp().mediaControl.getState();
                    if (mediaState.microphoneMuted) {
                        mTracker.trackEvent(
                                getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOff),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L
                        );
                    } else {
                        mTracker.trackEvent(
                                getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOn),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L
                        );
                    }
                    updateMediaButtons(mediaState);
                }
            }
        });

        dialerButton = rootView.findViewById(R.id.imagebuttondialer2);
        if (dialerButton != null) {
            dialerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
            dialerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The dialer only reacts in portrait. Its selected state, flipped here,
                    // decides which pane showDtmfPane shows.
                    int orientation = getResources().getConfiguration().orientation;

                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mTracker.trackEvent(
                                getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ShowDialer),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                1L
                        );

                        setButtonActive(dialerButton, !dialerButton.isSelected());
                        showDtmfPane(dialerButton.isSelected());
                    }
                }
            });
        }

        bluetoothButton = rootView.findViewById(R.id.imagebuttonbluetooth);
        bluetoothButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));

        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mTracker.trackEvent(
                        getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Bluetooth),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L
                );

                // A tap turns Bluetooth on only from the Inactive state and passes false from any
                // other state. refreshButtons then updates the row and the highlights.
                boolean blueToothActive = getButtonState() == BlueToothControl.ButtonState.Inactive;
                setBluetoothActive(blueToothActive);

                refreshButtons();
            }
        });

        speakerButton = rootView.findViewById(R.id.imagebuttonspeaker);
        speakerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));

        speakerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Active Bluetooth is turned off before the speaker is toggled, so
                // updateMediaButtons, which favours Bluetooth, can show the new speaker state.
                if (getButtonState() == BlueToothControl.ButtonState.Active) {
                    setBluetoothActive(false);
                }
                getApp().mediaControl.toggleSpeaker();
                final MediaState mediaState = getApp().mediaControl.getState();

                if (mediaState.speakerOn) {
                    mTracker.trackEvent(
                            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOn),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L

                    );
                } else {
                    mTracker.trackEvent(
                            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOff),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L
                    );
                }
                updateMediaButtons(mediaState);
            }
        });

        FloatingActionButton btnEndCall = rootView.findViewById(R.id.fab_end_call);
        btnEndCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Once endCall has run, endingCall blocks further taps until onCreateView resets
                // it.
                if (!endingCall) {
                    mTracker.trackEvent(
                            getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_EndCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L
                    );
                    endCall();
                }
            }
        });

        FloatingActionButton fabHidePage = rootView.findViewById(R.id.fab_hide_active_call);
        fabHidePage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Passes the tap to the activity's back handling; no call control is touched here.
                getActivity().onBackPressed();
            }
        });

        final FloatingActionButton fabCallTypeSelected = rootView.findViewById(R.id.fab_selected_call_type);
        fabCallTypeSelected.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The selector computes the next type itself, so the fragment keeps no call-type
                // state of its own.
                int newCallType = callTypeSelector.getNextCallType();
                callTypeSelector.setCallType(newCallType, true);
            }
        });
        callTypeSelector = new CallTypeSelector(this);
        // Attached to the inflated root so the selector can work with views in this layout.
        callTypeSelector.attachTo(rootView);

        // For the Callmi application type the call-type button and its label are hidden, so the
        // selector stays attached but cannot be changed by a tap.
        if (getApp().userControl.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            fabCallTypeSelected.setVisibility(View.GONE);
            rootView.findViewById(R.id.textview_selected_call_type).setVisibility(View.GONE);
        }

        endingCall = false;
        callInProgress = false;

        phoneNumberEdit = rootView.findViewById(R.id.number);
        numberOrNameEdit = rootView.findViewById(R.id.number_or_name);
        AppLog.info("FRAGMENT", "[" + this.getClass().getName() + "]onCreateView > textviewPhoneNumber: " + phoneNumberEdit);

        durationView = rootView.findViewById(R.id.textviewduration);

        // Connected, Ended and Idle show the elapsed time from the stored start time. Any other
        // state shows zero and warns when the volume percentage, read with the same argument as
        // the microphone check, is 0-59; a negative value skips the warning.
        CallState state = getApp().communicationControl.getCallState();

        if (state == CallState.Connected ||
                state == CallState.Ended ||
                state == CallState.Idle) {
            updateCallDuration();
        } else {
            durationView.setText("0:00:00");

            int volume = AudioSettings.getInstance().getVolumePercentage(true);
            if ((volume >= 0) && (volume < 60)) {
                getApp().userControl.showToast(
                        getResources().getString(R.string.VolumeControlActivity_ToastLowVolume),
                        Toast.LENGTH_SHORT,
                        Gravity.CENTER);
            }
        }

        // Quality starts as the measuring text and zero stars until the first quality broadcast
        // arrives.
        qualityText = rootView.findViewById(R.id.call_quality_text);
        if (qualityText != null) {
            qualityText.setText(getResources().getString(R.string.AppMediaControl_NetworkQualityMeasuring));
            qualityText.setVisibility(View.VISIBLE);
        }
        qualityBar = rootView.findViewById(R.id.call_quality_value);
        if (qualityBar != null) {
            qualityBar.setRating(0);
        }

        connectionFee = rootView.findViewById(R.id.textviewConnectionFee);
        // Restored charges are applied only when non-empty. setChargeTexts, called later in this
        // method under the lock, replaces them with the current values from communication control.
        if ((setupcharge != null) && (!setupcharge.isEmpty())) {
            if (connectionFee != null) {
                connectionFee.setText(setupcharge);
            }
        }

        callingCharge = rootView.findViewById(R.id.textviewCallingCharge);
        if (callingCharge != null) {
            if ((charge != null) && (!charge.isEmpty())) {
                callingCharge.setText(charge);
            } else {
                callingCharge.setVisibility(View.GONE);
            }
        }

        // Resolving the id by name lets a layout leave this label out. It is hidden until a state
        // change makes it visible.
        callingStateView = rootView.findViewById(getResources().getIdentifier("textviewCallingState", "id", requireContext().getPackageName()));
        if (callingStateView != null) {
            callingStateView.setVisibility(View.GONE);
        }
        // Replays the current state. On a fresh instance callState is null, so this counts as a
        // change: it fills the label and, if the call is Connected, starts the ticker.
        onCallStateChanged(getApp().communicationControl.getCallState());

        bluetoothLayout = rootView.findViewById(R.id.linearLayoutBluetooth);
        contactAvatar = rootView.findViewById(R.id.contact_avatar);
        // Each key sends its tone through communication control, then echoes the character into
        // the shown number with appendDigit. Click sounds are disabled on all twelve keys.
        digit1Button = rootView.findViewById(R.id.imagebutton1);
        digit1Button.setSoundEffectsEnabled(false);
        digit1Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getApp().communicationControl.sendDtmf("1");
                appendDigit("1");
            }
        });

        digit2Button = rootView.findViewById(R.id.imagebutton2);
        digit2Button.setSoundEffectsEnabled(false);
        digit2Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getApp().communicationControl.sendDtmf("2");
                appendDigit("2");
            }
        });

        digit3Button = rootView.findViewById(R.id.imagebutton3);
        digit3Button.setSoundEffectsEnabled(false);
        digit3Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getApp().communicationControl.sendDtmf("3");
                appendDigit("3");
            }
        });

        digit4Button = rootView.findViewById(R.id.imagebutton4);
        digit4Button.setSoundEffectsEnabled(false);
        digit4Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getApp().communicationControl.sendDtmf("4");
                appendDigit("4");
            }
        });

        digit5Button = rootView.findViewById(R.id.imagebutton5);
        digit5Button.setSoundEffectsEnabled(false);
        digit5Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getApp().communicationControl.sendDtmf("5");
                appendDigit("5");
            }
        });

        digit6Button = rootView.findViewById(R.id.imagebutton6);
        digit6Button.setSoundEffectsEnabled(false);
        digit6Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getApp().communicationControl.sendDtmf("6");
                appendDigit("6");
            }
        });

        digit7Button = rootView.findViewById(R.id.imagebutton7);
        digit7Button.setSoundEffectsEnabled(false);
        digit7Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getApp().communicationControl.sendDtmf("7");
                appendDigit("7");
            }
        });

        digit8Button = rootView.findViewById(R.id.imagebutton8);
        digit8Button.setSoundEffectsEnabled(false);
        digit8Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getApp().communicationControl.sendDtmf("8");
                appendDigit("8");
            }
        });

        digit9Button = rootView.findViewById(R.id.imagebutton9);
        digit9Button.setSoundEffectsEnabled(false);
        digit9Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getApp().communicationControl.sendDtmf("9");
                appendDigit("9");
            }
        });

        digit0Button = rootView.findViewById(R.id.imagebutton0);
        digit0Button.setSoundEffectsEnabled(false);
        digit0Button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getApp().communicationControl.sendDtmf("0");
                appendDigit("0");
            }
        });

        poundButton = rootView.findViewById(R.id.imagebuttonpound);
        poundButton.setSoundEffectsEnabled(false);
        poundButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getApp().communicationControl.sendDtmf("#");
                appendDigit("#");
            }
        });

        starButton = rootView.findViewById(R.id.imagebuttonstar);
        starButton.setSoundEffectsEnabled(false);
        starButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getApp().communicationControl.sendDtmf("*");
                appendDigit("*");
            }
        });

        String numberString = getApp().communicationControl.getPhoneNumber();
        String nameString = getApp().communicationControl.getCallerName();

        // A name is shown separately only when it differs from the number, ignoring case.
        // Otherwise the number goes into numberOrNameEdit, and phoneNumberEdit is made INVISIBLE,
        // so appendDigit targets numberOrNameEdit.
        if ((nameString != null) && (numberOrNameEdit != null)
                && (nameString.compareToIgnoreCase(numberString) != 0)) {
            AppLog.info("ACTIVECALL", " -----====== SET Name: " + nameString + " AS PHONE NUMBER ======-----");
            numberOrNameEdit.setText(nameString);
            numberOrNameEdit.setTextIsSelectable(false);
            phoneNumberEdit.setText(numberString);
            phoneNumberEdit.setVisibility(View.VISIBLE);
        } else {
            if (numberOrNameEdit != null) {
                AppLog.info("ACTIVECALL", " -----====== SET PhoneNumber: " + numberString + " AS PHONE NUMBER ======-----");
                numberOrNameEdit.setText(numberString);
                numberOrNameEdit.setTextIsSelectable(true);
                phoneNumberEdit.setText("");
                phoneNumberEdit.setVisibility(View.INVISIBLE);
            } else {
                // A layout without numberOrNameEdit shows the number in phoneNumberEdit.
                phoneNumberEdit.setText(numberString);
                phoneNumberEdit.setVisibility(View.VISIBLE);
            }
        }

        // Runs only after bluetoothLayout and all media buttons have been found, since it touches
        // each of them.
        refreshButtons();
        // Only created here; onStart registers it once the fragment starts.
        headsetMonitor = new VolumeObserver(this.getContext());

        // CLock is held while the charge texts are read and the contact is looked up. The finally
        // block releases it even if one of these calls throws.
        CLock.getInstance().myLock();
        try {
            setChargeTexts(getApp().communicationControl.getSetupChargeText(), getApp().communicationControl.getChargeText());

            contactInfo = getApp().contacts.findContact(getApp().communicationControl.getPhoneNumber());
            if (contactInfo != null) {
                // The small avatar is applied first and the large one after it. With both features
                // on and both bitmaps present, the large avatar remains.
                if (getApp().features.isEnabled(Features.Feature.show_SmallContactAvatars)) {
                    if (contactInfo.smallAvatar != null) {
                        contactAvatar.setImageBitmap(contactInfo.smallAvatar);
                    }
                }
                if (getApp().features.isEnabled(Features.Feature.show_LargeContactAvatars)) {
                    if (contactInfo.largeAvatar != null) {
                        contactAvatar.setImageBitmap(contactInfo.largeAvatar);
                    }
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The volume keys go back to the default stream.
        getBaseActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        CallScreenManager.getInstance().setScreenHidden(getBaseActivity(), Boolean.FALSE);

        if (headsetMonitor != null) {
            headsetMonitor.unregister();
        }
    }

    /**
     * Callback fired when the view of the Fragment is destroyed.
     */
    @Override
    public void onDestroyView() {
        // Only logs whether the call was being ended when the view went away.
        AppLog.debug("APPCOM", "[" + this.getClass().getName()
                + "] onDestroyView() > m_bEndingCall: " + endingCall);

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Hides the screen while the proximity sensor is covered and shows it again afterwards.
     */
    final SensorEventListener proximityListener =
            new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // Holds the same monitor as onPause and onResume, so registration changes and
                    // event handling never interleave.
                    synchronized (proximityListener) {
                        if (!sensorRegistered) return;
                        // Show unhides the screen and posts a tick at once, but only while the
                        // call is Connected. Hide stops the ticker before hiding, so the duration
                        // is not updated while the screen is covered.
                        switch (ProximityHelper.evaluate(event)) {
                            case Show: {
                                ObjectLog.debug(this, "ProximityEventListener - ************* SHOW SCREEN");
                                CallScreenManager.getInstance().setScreenHidden(getBaseActivity(), Boolean.FALSE);
                                synchronized (uiHandler) {
                                    if (getApp().communicationControl.getCallState() == CallState.Connected) {
                                        uiHandler.postDelayed(durationTicker, 0);
                                    }
                                }
                            }
                            break;
                            case Hide: {
                                ObjectLog.debug(this, "ProximityEventListener - ************* HIDE SCREEN");
                                synchronized (uiHandler) {
                                    uiHandler.removeCallbacks(durationTicker);
                                }
                                CallScreenManager.getInstance().setScreenHidden(getBaseActivity(), Boolean.TRUE);
                            }
                            break;
                        }
                    }
                }
            };

    @Override
    public void onPause() {
        super.onPause();
        // Lets the screen turn off again once the fragment is no longer in front.
        getBaseActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Removes the receiver that onResume registered on the application context; the same
        // context is used for both calls.
        getActivity().getApplicationContext().unregisterReceiver(headsetReceiver);

        // Stops the clock while paused. onCallStateChanged or a proximity Show can start it again.
        synchronized (uiHandler) {
            uiHandler.removeCallbacks(durationTicker);
        }
        synchronized (proximityListener) {
            // Uses the same condition as the registration in onResume. The flag is cleared inside
            // the monitor that onSensorChanged holds.
            if (AudioSettings.getInstance().isProximitySensorEnabled()) {
                if ((sensorList != null) && (sensorList.size() > 0)) {
                    ObjectLog.debug(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");
                    sensorManager.unregisterListener(proximityListener);
                    sensorRegistered = false;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is built and registered on every resume, in both branches below, matching
        // the single unregister in onPause.
        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetReceiver();
        getActivity().getApplicationContext().registerReceiver(headsetReceiver, headsetFilter);

        CallState state = getApp().communicationControl.getCallState();

        // A call that is already Ended or Idle closes the screen. The fragment tagged with this
        // class name is looked up through CallActivity.instance and asked to finish, unless a
        // finish is already pending.
        if (state == CallState.Ended ||
                state == CallState.Idle) {
            if (!finishScheduled) {
                CallActivity.instance.runOnUiThread(new Runnable() {
                    public void run() {
                        ActiveCallDetailFragment currentActiveCall = (ActiveCallDetailFragment) CallActivity.instance.getSupportFragmentManager().findFragmentByTag(ActiveCallDetailFragment.class.getName());
                        if (currentActiveCall != null) {
                            currentActiveCall.scheduleFinish();
                        }
                    }
                });
            }
        } else {
            // The headset flags are read again from the arguments, not from saved state, before
            // the buttons are repainted.
            Bundle savedInstanceState = getArguments();
            if (savedInstanceState != null) {
                headsetInUse = savedInstanceState.getBoolean("headsetInUse");
                headsetAndSpeakerInUse = savedInstanceState.getBoolean("headsetAndSpeakerInUse");
            }

            updateMediaButtons(getApp().mediaControl.getState());

            // Keeps the screen on during a live call; onPause clears the flag.
            getBaseActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            // Only the first proximity sensor is used, and only when the proximity setting in the
            // audio settings is on.
            sensorList = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

            synchronized (proximityListener) {
                if (AudioSettings.getInstance().isProximitySensorEnabled()) {
                    if ((sensorList != null) && (sensorList.size() > 0)) {
                        ObjectLog.debug(this, "onResume - REGISTER PROXIMITY LISTENER **************");
                        sensorManager.registerListener(proximityListener,
                                sensorList.get(0),
                                SensorManager.SENSOR_DELAY_NORMAL);
                        sensorRegistered = true;
                    }
                }
            }
        }
    }

    /**
     * Callback to save our instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read in onCreateView. The charges are taken from the views, so
        // a recreated screen shows what was displayed before.
        outState.putString("setupcharge", connectionFee.getText().toString());
        outState.putString("charge", callingCharge.getText().toString());
        outState.putBoolean("headsetInUse", headsetInUse);
        outState.putBoolean("headsetAndSpeakerInUse", headsetAndSpeakerInUse);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (headsetMonitor != null) {
            // Registers for volume changes on the audio controller's stream with this fragment as
            // listener. onDestroy unregisters it.
            headsetMonitor.register(AudioController.getInstance().getStreamType(), this);
        }
    }

    /**
     * OnStop Called when we're no longer visible to the user.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stops the call timer and closes the call screen after a short delay.
     *
     * @see #finishCallRunnable
     */
    public void scheduleFinish() {
        // Stops the ticker at once, then posts finishCallRunnable on timerHandler 1500 ms later.
        // finishScheduled keeps repeated calls from posting a second close.
        uiHandler.removeCallbacks(durationTicker);

        if (!finishScheduled) {
            timerHandler.postDelayed(finishCallRunnable, 1500);
            finishScheduled = true;
        }
    }

    public void updateMediaButtons(MediaState mediaState) {
        // The microphone highlight follows mute. For speaker and Bluetooth the first matching
        // branch wins: active Bluetooth highlights Bluetooth and not the speaker, a tablet without
        // headset marks the speaker, headset with speaker sets headsetAndSpeakerInUse, and
        // otherwise the highlights follow speakerOn and the combined flag is cleared.
        setButtonActive(microphoneButton, mediaState.microphoneMuted);
        boolean tablet = getResources().getBoolean(R.bool.isTablet);
        if (getButtonState() == BlueToothControl.ButtonState.Active) {
            setButtonActive(speakerButton, false);
            setButtonActive(bluetoothButton, true);
        } else if (tablet && !AudioController.getInstance().isHeadsetConnected()) {
            setButtonActive(speakerButton, true);
        } else if (headsetInUse && mediaState.speakerOn) {
            headsetAndSpeakerInUse = true;
            setButtonActive(speakerButton, true);
        } else {
            setButtonActive(speakerButton, mediaState.speakerOn);
            setButtonActive(bluetoothButton, false);
            headsetAndSpeakerInUse = false;
        }
    }

    /**
     * Runnable to reset the media state and close the call screen
     */
    private Runnable finishCallRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears speaker and mute, resets the call session and closes the call screen.
            // Clearing finishScheduled last lets a later call schedule a finish again.
            if (getApp() != null && getApp().mediaControl != null) {
                getApp().mediaControl.getState().speakerOn = false;
                getApp().mediaControl.getState().microphoneMuted = false;
            } else {
                AppLog.error("FRAGMENT", "Application or MediaControl is empty. Something went wrong!");
            }
            CallSession.getInstance().reset();
            CallScreenManager.getInstance().closeCallScreen(getBaseActivity());
            finishScheduled = false;
        }
    };


    /**
     * Runnable to update the call-timer, if we are in connected state
     */
    private Runnable durationTicker = new Runnable() {
        @Override
        public void run() {
            // Updates the label and reposts itself one second later, removing any pending copy
            // first so only one tick is queued. It keeps running until something removes it.
            updateCallDuration();
            synchronized (uiHandler) {
                uiHandler.removeCallbacks(durationTicker);
                uiHandler.postDelayed(durationTicker, 1000);    //try again after 1 second
            }
        }
    };

    /**
     * Receiver for headset plug intents.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state extra of the headset-plug intent is 0 when unplugged and 1 when plugged.
            // Any other value, including the default -1, changes nothing but still repaints the
            // buttons.
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            final MediaState mediaState = getApp().mediaControl.getState();
            switch (intent.getIntExtra("state", -1)) {
                case 0: {
                    AppLog.debug("onreceive", "off");
                    // On unplug, a tablet switches audio to the speaker and keeps headsetInUse
                    // true, while a phone clears headsetInUse. In both cases the combined flag is
                    // reset.
                    if (isTablet) {
                        mediaState.speakerOn = true;
                        getApp().mediaControl.setSpeaker(true);
                        headsetInUse = true;
                    } else {
                        headsetInUse = false;
                    }
                    headsetAndSpeakerInUse = false;
                    break;
                }
                case 1: {
                    AppLog.debug("onreceive", "on");
                    // On plug, the speaker comes back on only if it had been on together with the
                    // headset. Otherwise audio stays on the headset with the speaker off.
                    if (headsetAndSpeakerInUse) {
                        getApp().mediaControl.setSpeaker(true);
                        mediaState.speakerOn = true;
                    } else {
                        getApp().mediaControl.setSpeaker(false);
                        mediaState.speakerOn = false;
                    }
                    headsetInUse = true;
                    break;
                }
                default:
                    break;
            }

            updateMediaButtons(mediaState);
        }
    }

    HeadsetReceiver headsetReceiver;
    IntentFilter headsetFilter;

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription registrationEntries) {
        registrationEntries.subscribe("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", new BroadcastCallback() {
            public void receive(Intent intent) {
                // Audio is rerouted only while the fragment is visible and the Bluetooth state is
                // BluetoothOn.
                if (isVisible() && getBluetoothState() == BlueToothControl.BluetoothState.BluetoothOn) {
                    routeAudio();
                }
            }
        });
        registrationEntries.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new BroadcastCallback() {
            public void receive(Intent intent) {
                // -1 marks a missing extra and is ignored. Any other value goes through
                // CallState.fromValue.
                int state = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
                if (state != -1) {
                    onCallStateChanged(CallState.fromValue(state));
                }
            }
        });
        registrationEntries.subscribe("finerae.MobileVoip.BroadcastId.CHARGE", new BroadcastCallback() {
            public void receive(Intent intent) {
                // Both charge extras may be missing; setChargeTexts hides a view for each null.
                setChargeTexts(intent.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE"),
                        intent.getStringExtra("solredor.MobileVoip.Value.CHARGE"));
            }
        });
        registrationEntries.subscribe("finerae.MobileVoip.BroadcastId.QUALITY", new BroadcastCallback() {
            public void receive(Intent intent) {
                // A missing quality integer defaults to 0, which maps to one star.
                updateCallQuality(
                        intent.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING"),
                        intent.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING"),
                        intent.getIntExtra("solredor.MobileVoip.Value.QUALITY_INT", 0));
            }
        });
        registrationEntries.subscribe("MobibleVoipApplication_Broadcast_Call_Ended", new BroadcastCallback() {
            public void receive(Intent intent) {
                AppLog.info("FRAGMENT", String.format(Locale.US, "receive(BROADCAST_CALL_ENDED) > Removing ActiveCallDetailFragment with tag %s", getTag()));
                // A call-ended broadcast takes the same delayed close as a resume in the Ended
                // state.
                scheduleFinish();
            }
        });
        registrationEntries.subscribe("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED", new BroadcastCallback() {
            public void receive(Intent intent) {
                // Repaints the Bluetooth row and the media highlights whenever the Bluetooth
                // button state changes.
                refreshButtons();
            }
        });
        // The superclass adds its own subscriptions after the ones above.
        super.registerBroadcastReceivers(registrationEntries);
    }
}
