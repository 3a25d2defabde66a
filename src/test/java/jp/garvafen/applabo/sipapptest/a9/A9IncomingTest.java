/*
 * Checks how the shared TalkInfoMonitor handles an incoming talk when signed in as the operator
 * o2001. Each test signs o2001 in through A9Caller. The invite helper then has m1001 register a
 * live-chat talk straight through the CTI utility calls. The tests then drive checkIncoming,
 * prepareAccept and decline and read the talk state back from the server. The monitor keeps the
 * talk that checkIncoming found, so the tests call checkIncoming first; prepareAccept and decline
 * act only on that kept talk.
 */
package jp.garvafen.applabo.sipapptest.a9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.bravino.a9softphoneapi.A9SoftPhoneUtil;
import jp.co.bravino.a9softphoneapi.AccountSettingsInfo;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.TalkInfoMonitor;

/** The callee side of A9TalkStrategy: the operator o2001, called by the member m1001. */
@RunWith(RobolectricTestRunner.class)
public class A9IncomingTest {
    /**
     * The monitor comes from sharedMonitor, so it carries state between the calls of one test.
     */
    private final TalkInfoMonitor monitor = TalkInfoMonitor.sharedMonitor();
    private A9Caller callee;

    @Before
    public void signIn() {
        // Runs before every test, so callee.context holds o2001's session for the server lookups
        // below.
        callee = new A9Caller("o2001", "opass", "ope");
    }

    /** m1001's device asks the CTI server for a talk (what its prepareInvite sends); the id. */
    private static String invite(String to) {
        // Signs m1001 in on its own to get the "sid" the registration needs, without touching the
        // callee's monitor.
        String sid = A9SoftPhoneUtil.comMembAuth("m1001", "mpass", "memb", "t").get("sid");
        HashMap<String, String> livechat = new HashMap<>();
        livechat.put("is_livechat", "1");
        // The returned "id" is the talk id that the callee's checkIncoming must report back as
        // cti_com_id.
        return A9SoftPhoneUtil.comRegSipInfo("m1001", to, "m1001", sid, livechat).get("id");
    }

    @Test
    public void calleeAcceptsTheWaitingTalk() {
        String id = invite("o2001");
        HashMap<String, String> waiting = monitor.checkIncoming("m1001");
        // Both values are joined into one string, so a failure shows both; from_tel is m1001's SIP
        // user, "a9m1001".
        assertEquals(id + " a9m1001", waiting.get("cti_com_id") + " " + waiting.get("from_tel"));
        // prepareAccept succeeds here only because checkIncoming has just kept the waiting talk.
        assertTrue(monitor.prepareAccept());
        assertEquals("1", monitor.syncronizeInfoWithServer().get("state"));
        assertEquals("m1001", monitor.incomingUsername(null));
    }

    @Test
    public void declineEndsTheWaitingTalk() {
        // With no talk kept yet, decline returns false.
        assertFalse("nothing waits", monitor.decline());
        String id = invite("o2001");
        assertNotNull(monitor.checkIncoming("m1001"));
        assertTrue(monitor.decline());
        // Reads the talk with o2001's own session id, taken from the stored account settings.
        HashMap<String, String> talk = A9SoftPhoneUtil.comSearchTalk(id, "o2001",
                AccountSettingsInfo.getUserDefaults(callee.context).getSessionID());
        assertEquals("0 2", talk.get("talking_now") + " " + talk.get("state"));
        // The second decline returns false, because the first one already dropped the kept talk.
        assertFalse("declined already", monitor.decline());
    }

    @Test
    public void checkIncomingAndAcceptRefuseAsTheCodeSays() {
        assertNull("nothing waits", monitor.checkIncoming(null));
        invite("o2001");
        // A talk pushed for a caller other than m1001 is not returned.
        assertNull("pushed for another caller", monitor.checkIncoming("m1002"));
        A9Caller.signIn(callee.context, "o2001", "wrong", "ope");
        // With o2001 signed in under a wrong password, the auth step is refused and checkIncoming
        // returns null.
        assertNull("MembAuth refused", monitor.checkIncoming("m1001"));

        A9Caller.signIn(callee.context, "o2001", "opass", "ope");
        assertNotNull(monitor.checkIncoming("m1001"));
        SipService.stop();
        assertFalse("SIP not in state 2", monitor.prepareAccept());
        SipService.start();
        SipService.setSipInfo(callee.sip);
        // Waits up to 10 s for the restarted SIP service to reach call state 2.
        callee.await(() -> SipService.callState() == 2, 10000);
        assertTrue("the waiting talk was kept", monitor.prepareAccept());

        // The account is now o2002 but SIP is still registered as a9o2001. prepareAccept refuses
        // the mismatch, and after that decline finds no talk.
        A9Caller.signIn(callee.context, "o2002", "opass", "ope");   // SIP stays a9o2001
        invite("o2002");
        assertNotNull(monitor.checkIncoming("m1001"));
        assertFalse("another SIP user", monitor.prepareAccept());
        assertFalse("the waiting talk was dropped", monitor.decline());
    }
}
