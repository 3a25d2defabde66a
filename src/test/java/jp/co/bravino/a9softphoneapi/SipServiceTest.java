/*
 * Robolectric tests that call SipService's static API against the SIP server started by StandIns.
 * Each test begins with dial01 registered, then places or receives a call and checks both
 * SipService.callState and the server's JSON record of the last call. Every wait hands runUntil a
 * condition and a millisecond limit. A paced microphone read counter shows whether call audio is
 * flowing.
 */
package jp.co.bravino.a9softphoneapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.garvafen.applabo.sipapptest.AppRunner;
import jp.garvafen.applabo.sipapptest.StandIns;

/** The library's own calls that the app does not make, over a9sip against the SIP server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
    /**
     * Synchronized because delegate callbacks may add entries while the test thread polls
     * contains.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private AppRunner runner;
    /**
     * Counts reads from AppRunner.pacedMicrophone; a rising count is how these tests tell that
     * call audio is running.
     */
    private AtomicInteger micReads;
    private SipService service;

    @BeforeClass
    public static void standIns() {
        StandIns.startSipServer();
    }

    @Before
    public void registered() {
        // Silent mode off, so REGISTER gets answered; registerIsRetriedOnTimeoutThenReported turns
        // it on to force timeouts.
        StandIns.sip("silent off");
        micReads = AppRunner.pacedMicrophone();
        runner = new AppRunner(System.out);
        service = Robolectric.buildService(SipService.class).create().get();
        // pauseOnCallStateRinging, and one register retry
        SipService.setConf(new SipServiceConf(120, 60, 30, 1, 5, true));
        SipService.setDelegate(new SipServiceDelegateNull() {
            @Override
            public void didDisconnect() {
                SipService.tryToReconnect(false);
            }

            @Override
            public void showIncomingCallSheet(String from) {
                events.add("incoming " + from);
            }

            @Override
            public void registrationTimeout() {
                events.add("timeout");
            }
        });
        register(1);
    }

    @After
    public void endCall() {
        SipService.bye();
        // Waits for callState below 3, so the next test does not start with a call still up.
        runner.runUntil(() -> SipService.callState() < 3, 8000);
    }

    /** Registers dial01 (PCMU) with the given DTMF mode: 1 RFC 2833, 2 in-band. */
    private void register(int dtmfType) {
        SipSettingsInfo info = new SipSettingsInfo();
        info.setUsername("dial01");
        info.setPass("<SIP_PASSWORD>");
        info.setServAddr("sip.callhost.example");
        info.setServPort(5060);
        info.setUseTransportTCP(true);
        info.setCodecType(2);
        info.setDtmfType(dtmfType);
        SipService.setSipInfo(info);
        // callState 2 is the state every test starts from, and the state a test returns to after
        // bye or decline.
        runner.runUntil(() -> SipService.callState() == 2, 8000);
    }

    /** Calls 300 and waits for the audio to run (the microphone being read). */
    private void call() {
        int reads = micReads.get();
        SipService.invite("300");
        // State 4 alone is not enough: the mic count must also pass its earlier value by at least
        // 3 (reads > before + 2), so the audio loop is known to be running.
        runner.runUntil(() -> SipService.callState() == 4 && micReads.get() > reads + 2, 5000);
    }

    /** How often the stand-in's log holds entry ("recv INVITE"...). */
    private static int count(String entry) {
        // split with limit -1 keeps trailing empty pieces, so pieces minus one equals the number
        // of occurrences, including one at the very end: a log holding "recv ACK" twice splits
        // into 3 pieces and gives 2.
        return StandIns.sip("state").split("\"" + entry + "\"", -1).length - 1;
    }

    @Test
    public void sendDtmfGoesOutAsRfc2833EventsAndAsInBandTones() throws Exception {
        call();
        SipService.sendDtmf("5");
        // First round uses mode 1 (RFC 2833), set by register(1) in the setup; the server's call
        // record lists each digit it received under dtmf.
        runner.runUntil(() -> StandIns.lastSipCall().optJSONArray("dtmf").length() > 0, 3000);
        assertEquals("[\"5\"]", StandIns.lastSipCall().getJSONArray("dtmf").toString());
        SipService.bye();
        runner.runUntil(() -> SipService.callState() == 2, 3000);
        // Re-registers with mode 2, so the second call sends "#" in-band; the server still records
        // it as a digit.
        register(2);
        call();
        SipService.sendDtmf("#");
        // No polling here: 300 ms after sending, the digit must already be in the record.
        runner.run(300);
        assertEquals("[\"#\"]", StandIns.lastSipCall().getJSONArray("dtmf").toString());
    }

    @Test
    public void declineRefusesAnIncomingCall() throws Exception {
        StandIns.sip("call dial01 1003");
        runner.runUntil(() -> events.contains("incoming 1003@127.0.0.1"), 3000);
        SipService.decline();
        runner.runUntil(() -> StandIns.lastSipCall().optString("state").equals("rejected"), 3000);
        // 603 is the SIP Decline status, the answer decline() is expected to send.
        assertEquals(603, StandIns.lastSipCall().getInt("status"));
        runner.runUntil(() -> SipService.callState() == 2, 3000);
    }

    @Test
    public void reinviteRenewsTheEstablishedCall() throws Exception {
        call();
        // Counts are taken once the call is up, so only the re-INVITE and its ACK should raise
        // them, by one each.
        int invites = count("recv INVITE"), acks = count("recv ACK");
        SipService.reinvite();
        runner.runUntil(() -> count("recv ACK") == acks + 1, 3000);
        assertEquals(invites + 1, count("recv INVITE"));
        int rtp = StandIns.lastSipCall().getInt("rtp_in");
        runner.run(500);
        // More than 10 new incoming RTP packets in 500 ms show that media still flows after the
        // renewal.
        assertTrue(StandIns.lastSipCall().getInt("rtp_in") > rtp + 10);
        assertEquals(4, SipService.callState());
    }

    @Test
    public void ringingPhonePausesTheAudioAndIdleResumesIt() throws Exception {
        call();
        // Robolectric keeps phone state listeners per TelephonyManager: the service's own
        TelephonyManager tm = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // The first 100 ms lets the pause take effect; after that the read count must stay still
        // for the next 300 ms.
        runner.run(100);
        int reads = micReads.get();
        runner.run(300);
        assertEquals(reads, micReads.get());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        runner.run(300);
        assertTrue(micReads.get() > reads);
        assertEquals(4, SipService.callState());
    }

    @Test
    public void registerIsRetriedOnTimeoutThenReported() throws Exception {
        int registers = count("recv REGISTER");
        StandIns.sip("silent on");
        SipService.registerServer();
        runner.runUntil(() -> events.contains("timeout"), 15000);
        // registers + 2 means the REGISTER sent here plus the one retry set up in setConf, and no
        // more, before registrationTimeout is reported.
        assertEquals(registers + 2, count("recv REGISTER"));
    }
}
