package jp.garvafen.applabo.sipapptest.a9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.bravino.a9softphoneapi.AccountSettingsInfo;
import jp.co.bravino.a9softphoneapi.LiveChatService;
import jp.co.bravino.a9softphoneapi.TalkInfoMonitor;

/**
 * The callee of LiveChatTest, in a JVM of its own (the library keeps its state in singletons):
 * o2001 takes m1001's live-chat talk and shows its camera (64x48) until m1001 says BYE; prints
 * the SHA-1 of its camera's frame and of the frames it was shown.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChatPeer {
    /**
     * The frames are compared across two JVMs by their SHA-1 in hex, printed on one line. A
     * missing digest algorithm fails the test as an AssertionError.
     */
    static String sha(byte[] frame) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(frame));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void calleeShowsItsCameraAndSeesTheCallers() {
        TalkInfoMonitor monitor = TalkInfoMonitor.sharedMonitor();
        A9Caller me = new A9Caller("o2001", "opass", "ope").camera(64, 48);
        // The peer starts apart from the caller's invite, so it polls up to 60 s for the push.
        me.await(() -> monitor.checkIncoming("m1001") != null, 60000);     // the push
        assertTrue(monitor.prepareAccept());
        monitor.startLivechat("chat.example", 7000,
                AccountSettingsInfo.getUserDefaults(me.context).getSessionID());
        me.await(() -> me.viewFrames.size() >= 3 && !me.dstrFrames.isEmpty(), 60000);
        assertEquals("64x48", A9Caller.size(me.dstrFrames.get(0)));
        // Line format "PEER <own camera hash> <shown hashes, comma-joined>". LiveChatTest splits
        // it on "PEER " and then on spaces, so neither part may contain a space.
        System.out.println("PEER " + sha(me.dstrFrames.get(0)) + " "       // for LiveChatTest
                + me.viewFrames.stream().map(LiveChatPeer::sha).collect(Collectors.joining(",")));
        // The peer stops only after m1001's BYE, so the caller decides when the talk ends.
        me.await(() -> me.endCodes.contains(LiveChatService.END_REASON_CODE_RECEIVED_BYE), 30000);
        monitor.stopLivechat();
        assertEquals("[]", me.errors.toString());
    }
}
