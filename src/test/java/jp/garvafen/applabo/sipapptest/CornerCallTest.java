package jp.garvafen.applabo.sipapptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.AudioTrack;

import jp.garvafen.applabo.sipapptest.corneractivity.TS_01;
import org.bradarex.apprtc.PeerConnectionClient;

/** The corner call: a WebRTC call over SIP on a WebSocket, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CornerCallTest {

    @BeforeClass
    public static void standIns() {
        StandIns.startBackend();
    }

    private static List<String> lastCallEvents() throws Exception {
        JSONArray calls = StandIns.backend("/stub/state").getJSONArray("sipws");
        List<String> events = new ArrayList<>();
        if (calls.length() > 0) {
            JSONArray e = calls.getJSONObject(calls.length() - 1).getJSONArray("events");
            for (int i = 0; i < e.length(); i++) {
                events.add(e.getString(i));
            }
        }
        return events;
    }

    private static void awaitEvent(AppRunner runner, String event) throws Exception {
        // Polls up to 100 times with 100 ms of app time between reads, about 10 s or more, and
        // stops early once the event appears.
        for (int i = 0; i < 100 && !lastCallEvents().contains(event); i++) {
            runner.run(100);
        }
        assertTrue(lastCallEvents().toString(), lastCallEvents().contains(event));
    }

    private AppRunner runner;

    @After
    public void endCalls() {
        // runner is null if a test failed before setting it; endCalls then does nothing.
        StandIns.endCalls(runner);
    }

    private CornerWalk walk;

    private AppRunner placeCall(String exten) throws Exception {
        walk = new CornerWalk(exten, "&type=ts");
        walk.on(TS_01.class);
        // Also stores the runner in the field, so endCalls can reach a call that this test leaves
        // running.
        return runner = walk.runner;
    }

    private static boolean accountOut(String user) throws Exception {
        return StandIns.backend("/stub/state").getJSONObject("accounts").getJSONObject(user).getBoolean("out");
    }

    @Test
    public void callRunsFromInviteToHangUp() throws Exception {
        AppRunner runner = placeCall("2001");
        awaitEvent(runner, "received ACK");
        // The whole handshake, in order: the first INVITE is challenged with 401, the retry's
        // digest is valid, and the answer runs 100, 180, 200, then ACK. An extra or reordered
        // message fails the equality.
        assertEquals(List.of("received INVITE", "sent SIP/2.0 401 Unauthorized",
                "received INVITE with Authorization", "digest valid", "sent SIP/2.0 100 Trying",
                "sent SIP/2.0 180 Ringing", "sent SIP/2.0 200 OK", "received ACK"), lastCallEvents());
        JSONArray calls = StandIns.backend("/stub/state").getJSONArray("sipws");
        JSONObject call = calls.getJSONObject(calls.length() - 1);
        assertEquals("sip:2001@sip.callhost.example", call.getString("request_uri"));
        assertEquals("<sip:webrtc01@sip.callhost.example>", call.getString("contact"));
        assertTrue(accountOut("webrtc01"));

        // Read before hanging up, so the check at the end needs exactly one increment, whatever
        // earlier tests left.
        int endFlags = StandIns.backend("/stub/state").getJSONObject("next").getInt("end_flag");
        walk.press(R.id.btnFooterLeft).expectEnd();
        awaitEvent(runner, "received BYE");
        runner.run(500);   // the stand-in's answer to the BYE
        List<String> events = lastCallEvents();
        // Searches only from the BYE onward; otherwise the INVITE's earlier 200 OK would satisfy
        // the check.
        assertTrue(events.toString(), events.subList(events.indexOf("received BYE"), events.size())
                .contains("sent SIP/2.0 200 OK"));
        JSONObject state = StandIns.backend("/stub/state");
        assertEquals(1, state.getJSONObject("hangup").getInt("2001"));
        assertFalse(accountOut("webrtc01"));
        assertEquals(endFlags + 1, StandIns.backend("/stub/state").getJSONObject("next").getInt("end_flag"));
    }

    @Test
    public void wrongPasswordIsRefusedAndEndsTheCall() throws Exception {
        StandIns.backend("/stub/config?rej_flg=0&wrong_pass=1");
        runner = LaunchActivityTest.runner().start(LaunchActivityTest.view("&type=ts"));
        runner.runUntil(TopActivity.class, 8000);
        assertTrue(lastCallEvents().toString(), lastCallEvents().contains("sent SIP/2.0 403 Forbidden"));
        assertFalse(lastCallEvents().toString(), lastCallEvents().contains("digest valid"));
        // Restores the config for later tests that share the backend.
        StandIns.backend("/stub/config?wrong_pass=0");
    }

    @Test
    public void byeFromTheServerEndsTheCall() throws Exception {
        AppRunner runner = placeCall("2002");
        awaitEvent(runner, "received ACK");
        String user = StandIns.backend("/stub/state").getJSONArray("sipws").getJSONObject(
                StandIns.backend("/stub/state").getJSONArray("sipws").length() - 1).getString("user");
        // A result of 0 is the same success check that endCalls uses.
        assertEquals("0", StandIns.backend("/stub/sipws_bye?user=" + user).getString("result"));
        runner.runUntil(TopActivity.class, 5000);
        assertEquals(1, StandIns.backend("/stub/state").getJSONObject("hangup").getInt("2002"));
        assertFalse(accountOut(user));
    }

    @Test
    public void ringingPhoneMutesTheCallAndIdleUnmutesIt() throws Exception {
        AppRunner runner = placeCall("2003");
        awaitEvent(runner, "received ACK");
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow TelephonyManager passes the new state to the phone-state listeners registered
        // with it.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Gives the listener's work 300 ms of app time to reach the audio track before the track
        // is read.
        runner.run(300);
        assertFalse(localAudio().enabled());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        runner.run(300);
        assertTrue(localAudio().enabled());
    }

    private static AudioTrack localAudio() throws Exception {
        // Reads the private localAudioTrack of the PeerConnectionClient singleton by reflection;
        // renaming that field makes this throw NoSuchFieldException.
        Field f = PeerConnectionClient.class.getDeclaredField("localAudioTrack");
        f.setAccessible(true);
        return (AudioTrack) f.get(PeerConnectionClient.getInstance());
    }
}
