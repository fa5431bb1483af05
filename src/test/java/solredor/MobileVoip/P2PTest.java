/*
 * Robolectric tests of the peer-to-peer session handling in AppCommunicationControl: ringing and
 * ringback, tones, call log rows, the foreground service, and the P2P state broadcasts. The tests
 * call the control's IP2P callbacks directly and read the results back from Robolectric's recorded
 * broadcasts, media players and tones. An outgoing session cannot be started here, so enter writes
 * the private state field by reflection and then reports that session's reference. transitionTable
 * checks each state against each event from a compact letter table.
 */
package solredor.MobileVoip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static solredor.MobileVoip.AppTestSupport.app;

import JavaVoipCommonCodebaseItf.P2P.IP2P;
import JavaVoipCommonCodebaseItf.P2P.P2P;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

import app.comm.control.AppCommunicationControl;
import app.comm.control.P2PState;
import app.comm.control.RingtoneControl;
import shared.MobileVoip.CallLogRepository;

@RunWith(RobolectricTestRunner.class)
public class P2PTest {
    private static final IP2P.SessionType CALL = IP2P.SessionType.sessionTypeCall;
    /**
     * Prefix for every extra name in the P2P broadcasts that last and lastText read.
     */
    private static final String V = "solredor.MobileVoip.Value.";
    private static final String N = "+3212";
    /**
     * Every MediaPlayer the app creates is added here by the create listener set in startApp;
     * ringing checks the newest one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private AppCommunicationControl control;
    private TelephonyManager phone;

    @Before
    public void startApp() {
        Context app = RuntimeEnvironment.getApplication();
        // Gives the shadow media player a known 30000 ms entry for the default ringtone URI, so
        // the app can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppTestSupport.start(null);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        control = app().communicationControl;
        phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    // No outgoing session can start here, so the test sets the state.
    private void enter(P2PState state, int reference) throws Exception {
        field("p2pState").set(control, state);
        control.IP2PSessionServerInformation(reference, CALL, N, "");
    }

    /**
     * Opens a private field of AppCommunicationControl for reflection; the tests use it for
     * p2pState and ringtoneControl.
     */
    private static Field field(String name) throws Exception {
        Field field = AppCommunicationControl.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private boolean ringback() throws Exception {
        return ((RingtoneControl) field("ringtoneControl").get(control)).isRingbackPlaying();
    }

    private boolean ringing() {
        return shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED;
    }

    private static int lastTone() {
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        return tones.get(tones.size() - 1).type();
    }

    private static List<Intent> p2p() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "solredor.MobileVoip.BroadCastId.P2P".equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * Reads an int extra from the newest P2P broadcast, returning -1 when that extra is absent.
     */
    private static int last(String extra) {
        return p2p().get(p2p().size() - 1).getIntExtra(V + extra, -1);
    }

    private static String lastText(String extra) {
        return p2p().get(p2p().size() - 1).getStringExtra(V + extra);
    }

    @Test
    public void incomingSessionRingsUnlessGsmCallIsOn() {
        // An incoming session sets the state, starts the ringtone, and broadcasts call type 2,
        // event type 0, and the info, number and name.
        control.IP2PIncommingSession(5, CALL, N, "Bob", "hello");

        assertEquals(P2PState.incomming, control.getP2PState());
        assertTrue(ringing());
        assertEquals(2, last("CURRENT_CALLTYPE"));
        assertEquals(0, last("P2P_EVENT_TYPE"));
        assertEquals("hello", lastText("P2P_EVENT_INFO"));
        assertEquals("+3212", lastText("P2P_OTHER_PARTY_NR"));
        assertEquals("Bob", lastText("P2P_OTHER_PARTY_NAME"));

        // A GSM call going off hook ends session 5 with a normal result; the missed end then stops
        // the ringtone.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(IP2P.CallResult.callResultNormal, P2P.getInstance().GetEndResult(5));
        control.IP2PEndSession(5, CALL, N, IP2P.SessionResult.Missed, "");
        assertFalse(ringing());

        int sent = p2p().size();
        control.IP2PIncommingSession(6, CALL, "+3213", "Carl", "");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        control.IP2PIncommingSession(7, CALL, "+3213", "Carl", "");
        // Sessions 6 and 7 arrive during an off-hook or ringing GSM call, so both end busy and
        // neither sends a broadcast.
        assertEquals(IP2P.CallResult.callResultBusy, P2P.getInstance().GetEndResult(6));
        assertEquals(IP2P.CallResult.callResultBusy, P2P.getInstance().GetEndResult(7));
        assertEquals(sent, p2p().size());
    }

    @Test
    public void outgoingSessionRingsBackConnectsAndEnds() throws Exception {
        enter(P2PState.dialing, 3);
        // Server information "WakingUpDevices" is broadcast as event type 12.
        control.IP2PSessionServerInformation(3, CALL, N, "WakingUpDevices");
        assertEquals(12, last("P2P_EVENT_TYPE"));

        control.IP2PSessionAlerting(3, CALL, N, "");
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, lastTone());
        control.IP2PSessionAccepted(3, CALL, N, "");
        assertFalse(ringback());
        CallLogRepository.Entry row = app().callLogRepository.getAll().get(0);
        assertEquals("+3212 2", row.number + " " + row.type);

        // Puts the call service in the foreground, so the test can see that ending the session
        // takes it out again.
        AppTestSupport.callService.startForeground(1, new Notification());
        // The first end returns 0, gives a normal result, plays the prompt tone and carries "bye"
        // in the broadcast.
        assertEquals(0, control.endP2PSession("bye"));
        assertEquals(IP2P.CallResult.callResultNormal, P2P.getInstance().GetEndResult(3));
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, lastTone());
        assertTrue(shadowOf(AppTestSupport.callService).isForegroundStopped());
        assertEquals("bye", lastText("P2P_EVENT_INFO"));

        enter(P2PState.connected, 3);
        // Ending an already ended reference returns 1 and leaves the forced state in place.
        assertEquals(1, control.endP2PSession("again"));
        assertEquals(P2PState.connected, control.getP2PState());
    }

    @Test
    public void remoteEndErrorAndLogOnGoBackToIdleWithTheirTones() throws Exception {
        control.IP2PIncommingSession(5, CALL, N, "Bob", "");
        // A remote reject stops the ringtone and plays the busy tone.
        control.IP2PEndSession(5, CALL, N, IP2P.SessionResult.Reject, "busy");
        assertFalse(ringing());
        assertEquals(ToneGenerator.TONE_SUP_BUSY, lastTone());

        enter(P2PState.ringing, 6);
        control.IP2PSessionError(6, CALL, N, 3, "failed");
        assertEquals(ToneGenerator.TONE_SUP_ERROR, lastTone());
        assertEquals("failed", lastText("P2P_EVENT_INFO"));

        enter(P2PState.dialing, 7);
        control.IP2PSessionAlerting(7, CALL, N, "");
        // Logging on during ringback returns the state to idle, stops the ringback, and broadcasts
        // event type 11.
        AppTestSupport.logOn("anna");
        assertEquals(P2PState.idle, control.getP2PState());
        assertFalse(ringback());
        assertEquals(11, last("P2P_EVENT_TYPE"));
    }

    @Test
    public void callStatisticsWriteCallLogRows() {
        for (IP2P.SessionResult result : IP2P.SessionResult.values()) {
            // Each SessionResult is logged under "+32" plus its ordinal; the expected string shows
            // ordinals 0 and 1 as type 1 and 2 and 3 as type 3, newest first, and the chat session
            // adds no row.
            control.IP2PCallStatistics(CALL, "+32" + result.ordinal(), "Bob", result);
        }
        control.IP2PCallStatistics(IP2P.SessionType.sessionTypeChat, "+3299", "Bob", IP2P.SessionResult.Accepted);
        assertEquals("+323=3 +322=3 +321=1 +320=1", app().callLogRepository.getAll().stream()
                .map(row -> row.number + "=" + row.type).collect(Collectors.joining(" ")));
    }

    @Test
    public void transitionTable() throws Exception {
        // Event letters match the fire array by position, and the letters in states index
        // P2PState.values() in order.
        String events = "IACENDRW";
        IntConsumer[] fire = {
                r -> control.IP2PIncommingSession(r, CALL, N, "Bob", ""),
                r -> control.IP2PSessionAlerting(r, CALL, N, ""),
                r -> control.IP2PSessionAccepted(r, CALL, N, ""),
                r -> control.IP2PSessionError(r, CALL, N, 1, "x"),
                r -> control.IP2PEndSession(r, CALL, N, IP2P.SessionResult.Missed, ""),
                r -> control.endP2PSession("x"),
                r -> control.onUserStateChanged(),
                r -> control.IP2PSessionServerInformation(r, CALL, N, "wakingupdevices")};
        String states = "indwrc";
        // Row i is the from-state values()[i], and column e gives the letter of the state after
        // event e; for example row 2, column 1 is 'r', which is index 4 in states, so that
        // transition must end in values()[4].
        String[] table = {"niiiiiii", "nnniinin", "drdiiiiw", "wrwiiiiw", "rrciiiir", "ccciiiic"};
        int reference = 10;
        for (int from = 0; from < table.length; from++) {
            for (int e = 0; e < events.length(); e++) {
                // Each cell uses a fresh reference, starting at 11, so no earlier session answers
                // for it.
                enter(P2PState.values()[from], ++reference);
                fire[e].accept(reference);
                P2PState to = P2PState.values()[states.indexOf(table[from].charAt(e))];
                String cell = P2PState.values()[from] + " " + events.charAt(e);
                assertEquals(cell, to, control.getP2PState());
                // The from-state extra carries the ordinal and the to-state extra carries
                // getValue(); the cell text names the failing state and event.
                assertEquals(cell, from, last("P2P_FROM_STATE"));
                assertEquals(cell, to.getValue(), last("P2P_TO_STATE"));
            }
        }
    }
}
