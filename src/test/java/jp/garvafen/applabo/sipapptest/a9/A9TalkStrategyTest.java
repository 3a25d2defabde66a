package jp.garvafen.applabo.sipapptest.a9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.bravino.a9softphoneapi.A9SoftPhoneUtil;
import jp.co.bravino.a9softphoneapi.AccountSettingsInfo;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.TalkInfoMonitor;
import jp.garvafen.applabo.sipapptest.StandIns;

/** The caller side of A9TalkStrategy: the member m1001 invites the operator o2001. */
@RunWith(RobolectricTestRunner.class)
public class A9TalkStrategyTest {
    private final TalkInfoMonitor monitor = TalkInfoMonitor.sharedMonitor();
    private A9Caller caller;

    @Before
    public void signIn() {
        caller = new A9Caller("m1001", "mpass", "memb");
    }

    /**
     * Every test ends any call and waits up to 15 s for it to go down, so the next test never
     * starts while SipService still reports a talk.
     */
    @After
    public void hangUp() {
        SipService.bye();
        caller.await(() -> !SipService.isTalking(), 15000);
    }

    /** The README's example: RegSipInfo gives the talk and the callee's SIP user, then the call. */
    @Test
    public void readmeCallerInvitesTheCallee() {
        SipService.invite("o2001");
        caller.await(SipService::isTalking, 15000);
        assertEquals("a9o2001", SipService.talkingSipUsername());
        HashMap<String, String> talk = monitor.syncronizeInfoWithServer();
        assertEquals("o2001 0 1", talk.get("to_idcode") + " " + talk.get("state") + " "
                + talk.get("talking_now"));
        // A second invite is refused with null while a call is up.
        assertNull("busy while talking", monitor.prepareInvite("o2001"));
        try {
            Thread.sleep(1500);   // the monitor's thread wakes from its sleep
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // This check shows the monitor thread's wake-up did not end the call.
        assertTrue("the call stays up", SipService.isTalking());
    }

    /** The talk monitor reports the talk once the PBX connects it, and its end with the points. */
    @Test
    public void monitorReportsTheTalkStartAndEnd() {
        SipService.invite("o2001");
        caller.await(SipService::isTalking, 15000);
        String id = monitor.syncronizeInfoWithServer().get("cti_com_id");
        // The test acts as o2001's device with that account's own sid; the PBX connect is then
        // triggered by hand.
        String sid = A9SoftPhoneUtil.comMembAuth("o2001", "opass", "ope", "t").get("sid");
        A9SoftPhoneUtil.comStateChange(id, "o2001", sid);     // o2001's device accepts
        StandIns.cti("/stub/connect?id=" + id);                 // the PBX connects both
        // caller.starts collects the talk-start reports. The first one should already show the
        // talk connected.
        caller.await(() -> !caller.starts.isEmpty(), 15000);
        assertEquals("2", caller.starts.get(0).get("state"));

        SipService.bye();                                       // audioCallEnded: stopTalkMonitor
        caller.await(() -> !SipService.isTalking(), 15000);
        try {
            Thread.sleep(1500);   // the PBX ends the talk after the call's end reached the monitor
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        StandIns.cti("/stub/end?id=" + id);
        caller.await(() -> !caller.ends.isEmpty(), 15000);
        assertEquals("0 9", caller.ends.get(0).get("talking_now") + " "
                + caller.ends.get(0).get("state"));
        // The points reported with the end must match what is stored as the member's points.
        assertEquals(caller.ends.get(0).get("my_po_new"),
                AccountSettingsInfo.getUserDefaultsMembPoint(caller.context));
    }

    /** No callee number when the CTI server refuses: unknown callee (3), no points left (5). */
    @Test
    public void inviteRefusedByTheCtiServer() throws Exception {
        assertNull(monitor.prepareInvite("x9999"));
        A9Caller.signIn(caller.context, "m1002", "mpass", "memb");
        // m1002 is the second refused case, with the same callee that succeeds for m1001.
        assertNull(monitor.prepareInvite("o2001"));
        // A refused invite must leave no talk on the CTI server, neither one to x9999 nor one from
        // m1002.
        String talks = StandIns.cti("/stub/state").get("talks").toString();
        assertFalse(talks, talks.contains("x9999") || talks.contains("\"from_idcode\":\"m1002\""));
    }
}
