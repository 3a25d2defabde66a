package jp.garvafen.applabo.sipapptest.dialactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.bravino.SipApi.SipManager;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.garvafen.applabo.sipapptest.AppRunner;
import jp.garvafen.applabo.sipapptest.LaunchActivity;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.StandIns;

/** The dialer from a launcher start, over SipService and a9sip, against the SIP server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    private AppRunner runner;
    /**
     * The mute test compares this counter's value at several points in time.
     */
    private AtomicInteger micReads;
    private DialActivity dial;

    @BeforeClass
    public static void standIns() {
        StandIns.startAll();
    }

    @Before
    public void registeredDialer() throws Exception {
        micReads = AppRunner.pacedMicrophone();
        runner = new AppRunner(System.out).grantPermissions();
        runner.start(new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The runner allows up to 5000 ms for the launcher start to reach DialActivity.
        dial = runner.runUntil(DialActivity.class, 5000);
        // the call button is enabled from onCreate on: registration is state 2
        runner.runUntil(() -> SipService.callState() == 2
                && dial.findViewById(R.id.btnCurrent).isEnabled(), 10000);
    }

    @After
    public void endCall() {
        StandIns.sip("bye dial01");
    }

    private static List<String> texts(Activity a) {
        return AppRunner.texts(a.getWindow().getDecorView());
    }

    private TalkingActivity dial(int... keys) {
        for (int k : keys) {
            dial.findViewById(k).performClick();
        }
        dial.findViewById(R.id.btnCurrent).performClick();
        return runner.runUntil(TalkingActivity.class, 5000);
    }

    @Test
    public void dialledCallTalksOverRtpAndHangsUp() throws Exception {
        assertTrue(StandIns.sip("state").contains("\"dial01\": {\"contact\""));
        TalkingActivity talk = dial(R.id.btnOne, R.id.btnTwo);
        // 2.5 s lets the call timer pass one second, which the 00:00:0[1-9] pattern needs, since
        // 00:00:00 would not match.
        runner.run(2500);
        assertTrue(texts(talk).toString(), texts(talk).contains("SIP:12"));
        assertTrue(texts(talk).toString(), texts(talk).stream().anyMatch(t -> t.matches("00:00:0[1-9]")));
        JSONObject call = StandIns.lastSipCall();
        assertEquals("12", call.getString("peer"));
        assertTrue(call.toString(), call.getInt("rtp_in") > 50 && call.getInt("rtp_out") > 50);
        assertTrue(SipManager.getRtpTime() < 500);   // the echo comes back to the app

        talk.findViewById(R.id.btnTopMenu).performClick();
        runner.runUntil(DialActivity.class, 5000);
        runner.runUntil(() -> StandIns.lastSipCall().optString("state").equals("ended"), 3000);
        AudioManager am = (AudioManager) talk.getSystemService(Context.AUDIO_SERVICE);
        // The audio mode is expected to be back at MODE_NORMAL once the call has ended.
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
    }

    @Test
    public void muteStopsTheMicrophoneAndSpeakerSwitches() throws Exception {
        TalkingActivity talk = dial(R.id.btnTwo);
        runner.runUntil(() -> micReads.get() > 5, 2000);
        talk.findViewById(R.id.btnMute).performClick();
        // The baseline is taken 100 ms after the mute press. No further reads may be counted in
        // the 300 ms that follow.
        runner.run(100);
        int reads = micReads.get();
        runner.run(300);
        assertEquals(reads, micReads.get());
        talk.findViewById(R.id.btnMute).performClick();
        runner.run(300);
        // Unmuting must add reads again within 300 ms.
        assertTrue(micReads.get() > reads);

        AudioManager am = (AudioManager) talk.getSystemService(Context.AUDIO_SERVICE);
        talk.findViewById(R.id.btnSpeaker).performClick();
        // The speaker state is read right after each click, without running the loop, so the
        // switch must happen synchronously in the click.
        assertTrue(am.isSpeakerphoneOn());
        talk.findViewById(R.id.btnSpeaker).performClick();
        assertFalse(am.isSpeakerphoneOn());
    }

    @Test
    public void incomingCallIsAcceptedOrDeclined() throws Exception {
        StandIns.sip("call dial01 1001");
        IncomingCallActivity incoming = runner.runUntil(IncomingCallActivity.class, 5000);
        assertTrue(texts(incoming).toString(), texts(incoming).contains("SIP:1001@127.0.0.1"));
        incoming.findViewById(R.id.btnAccept).performClick();
        runner.runUntil(TalkingActivity.class, 5000);
        runner.runUntil(() -> StandIns.lastSipCall().optInt("rtp_out") > 20, 3000);
        // 200 is the SIP OK status, recorded once the call is accepted.
        assertEquals(200, StandIns.lastSipCall().getInt("status"));
        StandIns.sip("bye dial01");
        runner.runUntil(DialActivity.class, 5000);

        StandIns.sip("call dial01 1002");
        runner.runUntil(IncomingCallActivity.class, 5000).findViewById(R.id.btnDecline).performClick();
        runner.runUntil(DialActivity.class, 5000);
        // 603 is the SIP Decline status, expected after the decline press.
        runner.runUntil(() -> StandIns.lastSipCall().optInt("status") == 603, 3000);
    }

    @Test
    public void settingsShowTheUsernameAndGoBack() throws Exception {
        dial.findViewById(R.id.btnSettings).performClick();
        SettingsActivity settings = runner.runUntil(SettingsActivity.class, 3000);
        assertTrue(texts(settings).toString(), texts(settings).contains("SIP:dial01"));
        settings.findViewById(R.id.btnBack).performClick();
        DialActivity back = runner.runUntil(DialActivity.class, 3000);
        // The call button must be enabled again, within 3 s, on the DialActivity that is in front
        // after going back.
        runner.runUntil(() -> back.findViewById(R.id.btnCurrent).isEnabled(), 3000);
    }
}
