/*
 * Robolectric tests of the active-call screen. Each test opens MainActivity, logs on, starts a
 * VoIP call, and builds CallActivity from the intent that startCall launched. It then drives the
 * ActiveCallDetailFragment's views and checks the audio manager, the call control and the
 * broadcasts. Delays are checked by moving the main looper's clock forward rather than by waiting,
 * except for the call timer, where a real second also passes.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solredor.MobileVoip.AppTestSupport.app;
import static solredor.MobileVoip.AppTestSupport.idle;

import JavaVoipCommonCodebaseItf.CallControl.CallControl;
import JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.comm.control.CallState;
import solredor.CallEasy.R;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallDetailFragment;
import solredor.MobileVoip.ui.fragments.details.VolumeControlFragment;

@RunWith(RobolectricTestRunner.class)
public class ActiveCallScreenTest {
    /**
     * Prefix of the extra names in the charge and quality broadcasts.
     */
    private static final String V = "solredor.MobileVoip.Value.";
    private Intent callIntent;
    private CallActivity screen;
    private View view;

    /**
     * The caller id is set before startCall. name is the contact name that goes with number +3212,
     * or null for an unknown caller.
     */
    private void open(String name) {
        MainActivity main = AppTestSupport.start(null).get();
        AppTestSupport.logOn("anna");
        UserAccount.getInstance().SetCallerId("+3161234");
        main.startCall(R.id.fab_voip_type, "+3212", name);
        idle();
        // The call screen is not started directly. The intent MainActivity launched is captured,
        // so show builds CallActivity from exactly that intent.
        callIntent = shadowOf(main).getNextStartedActivity();
        show();
    }

    private void show() {
        // setup runs create, start and resume, so after idle the activity is in the foreground and
        // its fragment view exists.
        screen = Robolectric.buildActivity(CallActivity.class, callIntent).setup().get();
        idle();
        // Uses the class-name tag that CallActivity gives the active-call fragment when no
        // call-back is running.
        view = screen.getSupportFragmentManager().findFragmentByTag(ActiveCallDetailFragment.class.getName()).getView();
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return view.findViewById(id).getVisibility();
    }

    private boolean selected(int id) {
        return view.findViewById(id).isSelected();
    }

    private void click(int id) {
        view.findViewById(id).performClick();
        idle();
    }

    /**
     * Broadcasts are delivered on the main looper, so the test idles before it asserts.
     */
    private static void send(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    /**
     * Moves the main looper's clock forward by ms and runs whatever became due, such as the
     * delayed closing of the screen.
     */
    private static void later(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static AudioManager audio() {
        return app().getSystemService(AudioManager.class);
    }

    @Test
    public void screenShowsTheRunningCall() {
        // The address book has Bob for +3212, with a photo thumbnail (the small avatar).
        RoboCursor bob = new RoboCursor();
        // Only the thumbnail column holds a URI and PHOTO_URI is null, so a non-null avatar
        // drawable shows that the thumbnail was loaded.
        bob.setColumnNames(Arrays.asList(PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_THUMBNAIL_URI, PhoneLookup.PHOTO_URI));
        bob.setResults(new Object[][]{{"Bob", "content://photos/1", null}});
        ContentResolver resolver = app().getContentResolver();
        shadowOf(resolver).setCursor(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+3212")), bob);
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        shadowOf(resolver).registerInputStream(Uri.parse("content://photos/1"), new ByteArrayInputStream(photo.toByteArray()));

        open("Bob");
        assertNotNull(((ImageView) view.findViewById(R.id.contact_avatar)).getDrawable());
        // Joining the three texts lets one assertion cover the contact name, the dialled number
        // and a timer that has not started yet.
        assertEquals("Bob +3212 0:00:00", text(R.id.number_or_name) + " " + text(R.id.number) + " " + text(R.id.textviewduration));
        // The foreground notification's content intent must reopen the same call screen, with the
        // activecall extra set to true.
        Intent fromNotification = shadowOf(shadowOf(AppTestSupport.callService).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertTrue(fromNotification.filterEquals(callIntent) && fromNotification.getBooleanExtra("activecall", false));
    }

    @Test
    public void timerChargesAndQuality() throws Exception {
        open(null);
        app().communicationControl.Connected(1);
        idle();
        // A real second passes and then a looper second; any duration from 0:00:01 to 0:00:04 is
        // accepted.
        Thread.sleep(1000);
        later(1000);
        assertTrue(text(R.id.textviewduration).matches("0:00:0[1-4]"));

        // The asserted text shows the scaling: 50000 is displayed as 0.050 and 1500000 as
        // 1.500/min.
        app().communicationControl.Charge(1, 50000, 1500000, 60);
        idle();
        assertEquals("\u20ac 0.050 \u20ac 1.500/min", text(R.id.textviewConnectionFee) + " " + text(R.id.textviewCallingCharge));
        // An empty setup charge hides the connection-fee line, and the calling-charge text becomes
        // the string that was sent.
        send(new Intent("finerae.MobileVoip.BroadcastId.CHARGE").putExtra(V + "SETUP_CHARGE", "").putExtra(V + "CHARGE", "\u20ac 2/min"));
        assertEquals(View.GONE, visibility(R.id.textviewConnectionFee));
        assertEquals("\u20ac 2/min", text(R.id.textviewCallingCharge));

        // Pairs of quality level and expected star rating; for example, level 4 gives 2 stars, 7
        // gives 4, and both 10 and 11 give 5.
        int[][] stars = {{1, 1}, {2, 2}, {4, 2}, {5, 3}, {6, 3}, {7, 4}, {9, 4}, {10, 5}, {11, 5}};
        for (int[] quality : stars) {
            send(new Intent("finerae.MobileVoip.BroadcastId.QUALITY").putExtra(V + "NETWORK_QUALITY_STRING", "Net")
                    .putExtra(V + "CALL_QUALITY_STRING", "Call " + quality[0])
                    .putExtra(V + "QUALITY_INT", quality[0]));
            assertEquals(quality[1], ((RatingBar) view.findViewById(R.id.call_quality_value)).getRating(), 0);
        }
        // The text keeps the last call-quality string that was sent.
        assertEquals("Call 11", text(R.id.call_quality_text));
    }

    @Test
    public void keypadSendsDtmfAndEditsTheNumber() {
        open(null);
        assertEquals(View.INVISIBLE, visibility(R.id.number));
        click(R.id.imagebuttondialer2);
        assertEquals(View.VISIBLE, visibility(R.id.dtmf_pane));
        // Pressing every key in order must send 1234567890*# as DTMF on call 1 and append the same
        // keys to the number shown.
        int[] keys = {R.id.imagebutton1, R.id.imagebutton2, R.id.imagebutton3, R.id.imagebutton4, R.id.imagebutton5, R.id.imagebutton6,
                R.id.imagebutton7, R.id.imagebutton8, R.id.imagebutton9, R.id.imagebutton0, R.id.imagebuttonstar, R.id.imagebuttonpound};
        for (int key : keys) {
            click(key);
        }
        assertEquals("1234567890*#", CallControl.getInstance().GetSentDtmf(1));
        assertEquals("+32121234567890*#", text(R.id.number_or_name));

        EditText number = view.findViewById(R.id.number_or_name);
        // With the field focused, a key press replaces the selection. Replacing characters 1 to 5
        // ("3212") of "+32121234567890*#" with 9 gives "+91234567890*#", and then * at position 0
        // gives "*+91234567890*#".
        number.requestFocus();
        number.setSelection(1, 5);
        click(R.id.imagebutton9);
        number.setSelection(0);
        click(R.id.imagebuttonstar);
        assertEquals("*+91234567890*#", text(R.id.number_or_name));
        click(R.id.imagebuttondialer2);
        assertEquals(View.GONE, visibility(R.id.dtmf_pane));
    }

    @Test
    public void lowVolumeMicrophoneSpeakerAndBluetoothButtons() {
        // A stored microphone volume of 59 must make the screen show the low-volume toast when it
        // opens.
        app().getSharedPreferences("audio_settings", 0).edit().putInt("microphone_volume", 59).commit();
        open(null);
        assertEquals("The volume is low.", ShadowToast.getTextOfLatestToast());
        click(R.id.imagebuttonmicrophone);
        assertTrue(audio().isMicrophoneMute() && selected(R.id.imagebuttonmicrophone));
        click(R.id.imagebuttonmicrophone);
        assertFalse(audio().isMicrophoneMute() || selected(R.id.imagebuttonmicrophone));
        click(R.id.imagebuttonspeaker);
        assertTrue(audio().isSpeakerphoneOn() && selected(R.id.imagebuttonspeaker));
        // The bluetooth row stays hidden while the adapter is off.
        assertEquals(View.GONE, visibility(R.id.linearLayoutBluetooth));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabling the adapter with a connected headset, then sending the adapter-state broadcast,
        // must show the bluetooth row with an enabled button.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertEquals(View.VISIBLE, visibility(R.id.linearLayoutBluetooth));
        assertTrue(view.findViewById(R.id.imagebuttonbluetooth).isEnabled());
        // Bluetooth and speaker exclude each other: turning one on turns the other off, both in
        // the audio manager and in the button selection.
        click(R.id.imagebuttonbluetooth);
        assertTrue(audio().isBluetoothScoOn() && selected(R.id.imagebuttonbluetooth));
        assertFalse(audio().isSpeakerphoneOn() || selected(R.id.imagebuttonspeaker));
        click(R.id.imagebuttonspeaker);
        assertFalse(audio().isBluetoothScoOn() || selected(R.id.imagebuttonbluetooth));
        assertTrue(audio().isSpeakerphoneOn());

        // With volume 0 stored, the microphone button opens VolumeControlFragment in main_pane
        // instead of muting.
        app().getSharedPreferences("audio_settings", 0).edit().putInt("microphone_volume", 0).commit();
        click(R.id.imagebuttonmicrophone);
        assertFalse(audio().isMicrophoneMute());
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof VolumeControlFragment);
    }

    @Test
    public void endCallButtonEndsTheCallAndTheScreenCloses1500msLater() {
        open(null);
        click(R.id.imagebuttonspeaker);
        // The second click checks that ending twice does no harm; afterwards the call state is
        // idle, call 1 is not active, and the speaker is off.
        click(R.id.fab_end_call);
        click(R.id.fab_end_call);
        assertEquals(CallState.Idle, app().communicationControl.getCallState());
        assertFalse(CallControl.getInstance().IsCallActive(1) || app().mediaControl.getState().speakerOn);
        // The screen finishes 1500 ms after the call-ended broadcast. The 1000 ms before the
        // broadcast do not count; 400 ms after it the screen is still open, and at 600 ms it is
        // finishing.
        later(1000);
        send(new Intent("MobibleVoipApplication_Broadcast_Call_Ended"));
        later(400);
        assertFalse(screen.isFinishing());
        later(200);
        assertTrue(screen.isFinishing());
        // The speaker is turned back on after the screen has closed, to check that nothing resets
        // it within the next 2000 ms.
        app().mediaControl.getState().speakerOn = true;
        later(2000);
        assertTrue(app().mediaControl.getState().speakerOn);
    }

    @Test
    public void callTypeButtonCyclesAndIsHiddenForCallmi() {
        open(null);
        // Each click moves to the next call type and wraps from VoIP back to Call-back; the final
        // choice is saved as iCalltype in MainActivity's preferences.
        for (String type : new String[]{"Call-back", "Local access", "VoIP", "Call-back"}) {
            click(R.id.fab_selected_call_type);
            assertEquals(type, view.findViewById(R.id.fab_selected_call_type).getContentDescription());
        }
        assertEquals(R.id.fab_call_back_type, app().getSharedPreferences(MainActivity.class.getName(), 0).getInt("iCalltype", 0));
        assertEquals(View.VISIBLE, visibility(R.id.fab_selected_call_type));

        // With application type Callmi, a newly built screen hides the call-type button.
        app().getSharedPreferences("config", 0).edit().putString("ApplicationType", "Callmi").commit();
        show();
        assertEquals(View.GONE, visibility(R.id.fab_selected_call_type));
        click(R.id.fab_hide_active_call);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void headsetPlugSetsTheSpeaker() {
        open(null);
        // 1 and 0 are headset-plug states, and -1 means pressing the speaker button. Trace: plug
        // gives off; the button gives on; plugging again while plugged stays on; unplugging stays
        // on; plugging after the unplug gives off.
        int[] plugs = {1, -1, 1, 0, 1};
        boolean[] speaker = {false, true, true, true, false};
        for (int i = 0; i < plugs.length; i++) {
            if (plugs[i] < 0) {
                click(R.id.imagebuttonspeaker);
            } else {
                send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugs[i]));
            }
            // The message is the step index; the speakerphone state and the button's selection
            // must both match the expected value.
            assertEquals(i + "", speaker[i] + " " + speaker[i], audio().isSpeakerphoneOn() + " " + selected(R.id.imagebuttonspeaker));
        }
    }

    @Test
    public void proximitySensorHidesAndShowsTheScreen() {
        // A proximity sensor with range 5 is added before the screen opens, so the screen finds it
        // when it starts listening.
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        SensorManager sensors = app().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(proximity);
        open(null);
        // A reading of 0 must hide the window's decor view, and the maximum reading of 5 must show
        // it again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertEquals(View.INVISIBLE, screen.getWindow().getDecorView().getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertEquals(View.VISIBLE, screen.getWindow().getDecorView().getVisibility());
    }
}
