/*
 * Tests live chat end to end between two JVMs, and two socket classes on their own. The first test
 * starts the live-chat server, then runs LiveChatPeer under JUnitCore in a child process that
 * shares this classpath and some system properties. It invites o2001 with live chat and compares
 * the SHA-1 digests on the peer's "PEER" line with the frames recorded here. The other two tests
 * connect MsgCtrler_v2 and TcpSocketCtrler to a ServerSocket on loopback and play the server side
 * themselves.
 */
package jp.garvafen.applabo.sipapptest.a9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.bravino.LiveChatService.MsgCtrler_v2;
import jp.co.bravino.SocketCtrler.TcpSocketCtrler;
import jp.co.bravino.a9softphoneapi.AccountSettingsInfo;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.TalkInfoMonitor;
import jp.garvafen.applabo.sipapptest.StandIns;

/**
 * Two callers of the library, each with its own account: m1001 here invites o2001 with live chat,
 * o2001 (LiveChatPeer, a second JVM on the test classpath) takes it; each sees the other's camera
 * through the live-chat stand-in, then m1001 ends it and both stop.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    @Test
    public void callerAndCalleeSeeEachOthersCamera() throws Exception {
        // Started before the child process launches, because both sides' live chat connects
        // through it.
        StandIns.startLiveChat();
        // The camera size differs from the peer's 64x48, so the checked sizes tell the two sides'
        // frames apart.
        A9Caller me = new A9Caller("m1001", "mpass", "memb").camera(96, 72);
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        // Copies these properties into the child JVM. An unset property is passed as the literal
        // "null", because System.getProperty returns null and string concatenation prints it.
        for (String p : new String[] {"jdk.net.hosts.file", "javax.net.ssl.trustStore",
                "javax.net.ssl.trustStorePassword", "java.library.path",
                "robolectric.usePreinstrumentedJars"}) {
            cmd.add("-D" + p + "=" + System.getProperty(p));
        }
        cmd.addAll(List.of("org.junit.runner.JUnitCore", LiveChatPeer.class.getName()));
        // Merges stderr into stdout, so one reader collects all of the peer's output and the child
        // never blocks on an undrained pipe.
        Process peer = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> out = new CopyOnWriteArrayList<>();
        // Drains the peer's output on its own thread. The list is copy-on-write because the test
        // thread scans it at the same time.
        new Thread(() -> new BufferedReader(new InputStreamReader(peer.getInputStream()))
                .lines().forEach(out::add)).start();
        try {
            SipService.inviteWithLivechat("o2001");
            me.await(SipService::isTalking, 10000);
            TalkInfoMonitor.sharedMonitor().startLivechat("chat.example", 7000,
                    AccountSettingsInfo.getUserDefaults(me.context).getSessionID());
            // && binds tighter than ||, so the wait ends early once the peer dies. The missing
            // PEER line then fails at once with the peer's whole output.
            me.await(() -> me.viewFrames.size() >= 3
                    && out.stream().anyMatch(l -> l.contains("PEER "))
                    || !peer.isAlive(), 120000);
            // The peer prints "PEER <its camera frame's SHA-1> <comma-joined SHA-1s of frames it
            // was shown>", so seen[0] is one digest and seen[1] is the list.
            String[] seen = out.stream().filter(l -> l.contains("PEER ")).findFirst()
                    .orElseThrow(() -> new AssertionError(String.join("\n", out))).split("PEER ")[1]
                    .split(" ");
            assertEquals("96x72", A9Caller.size(me.dstrFrames.get(0)));
            assertTrue("o2001's frames shown here",
                    me.viewFrames.stream().map(LiveChatPeer::sha).anyMatch(seen[0]::equals));
            // seen[1] is a comma-joined string, so contains finds our first frame's digest
            // anywhere in it.
            assertTrue("ours shown at o2001", seen[1].contains(LiveChatPeer.sha(me.dstrFrames.get(0))));

            // The peer waits for the BYE end code, then stops its own live chat and exits.
            TalkInfoMonitor.sharedMonitor().stopLivechat();
            SipService.bye();
            assertTrue(peer.waitFor(60, TimeUnit.SECONDS));
            // An exit value of 0 means the peer's assertions held; the message carries its output
            // for diagnosis.
            assertEquals(String.join("\n", out), 0, peer.exitValue());
            assertEquals("[]", me.errors.toString());
            // Polls up to 5 s until the live-chat server has no users, distributions or listens
            // left. opt gives null for a missing key, and the resulting "null" text fails the
            // match.
            me.await(() -> {
                JSONObject chat = StandIns.liveChat();
                return "[] {} {}".equals(chat.opt("users") + " " + chat.opt("distributions") + " "
                        + chat.opt("listens"));
            }, 5000);
        } finally {
            // Kills the child even when an assertion fails, so no JVM is left running.
            peer.destroy();
        }
    }

    /** A message with one line break more at its end: the channel still answers the next QUALIFY. */
    @Test
    public void extraLineBreakAfterAMessageKeepsTheChannel() throws Exception {
        // Port 0 takes any free port, and the backlog of 1 is enough for the single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new MsgCtrler_v2("localhost", server.getLocalPort());
            Socket channel = server.accept();
            // A 10 s read timeout turns a missing answer into a SocketTimeoutException rather than
            // a hang.
            channel.setSoTimeout(10000);
            OutputStream out = channel.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(channel.getInputStream(),
                    StandardCharsets.UTF_8));
            int answers = 0;
            // The first message carries one CRLF more than the second. Both must be answered, so
            // the extra blank line must not spoil parsing of the next QUALIFY.
            for (String qualify : new String[] {"QUALIFY\r\n\r\n\r\n\r\n", "QUALIFY\r\n\r\n\r\n"}) {
                out.write(qualify.getBytes(StandardCharsets.UTF_8));
                // Skips any other lines until QUALIFY_OK. If the stream ends first, the loop exits
                // without counting an answer.
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    if (line.equals("QUALIFY_OK")) {
                        answers++;
                        break;
                    }
                }
            }
            assertEquals(2, answers);
            channel.close();
        }
    }

    /** A video socket reset by the server: its reader passes the empty array that ends it. */
    @Test
    public void resetVideoSocketSignalsItsEnd() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<Integer> received = new CopyOnWriteArrayList<>();
            // The callback records only the length of each array it receives.
            TcpSocketCtrler video = new TcpSocketCtrler("localhost", server.getLocalPort(), 10, 1024,
                    data -> received.add(data.length));
            assertTrue(video.connect());
            video.start();
            Socket peer = server.accept();
            // Writes three bytes, then sleeps, so they are read before the reset as a separate
            // chunk.
            peer.getOutputStream().write(new byte[] {1, 2, 3});
            Thread.sleep(300);
            // Linger on with a timeout of 0 makes close send a TCP reset instead of a normal FIN.
            peer.setSoLinger(true, 0);
            peer.close();
            video.join(10000);
            // "[3, 0]" is the 3-byte chunk followed by the empty array the reader passes on the
            // reset.
            assertEquals("[3, 0]", received.toString());
        }
    }
}
