package jp.garvafen.applabo.sipapptest;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bradarex.apprtc.SingletonWebRTCFlow;
import org.bradarex.apprtc.SipMessageHandler.WebRTCSipMessageParameter;
import org.json.JSONObject;

/** Starts the stand-in servers of stubs/ for a run or a test JVM, and reads their state. */
public final class StandIns {
    /**
     * Only the processes this JVM started; servers already listening are left alone.
     */
    private static final List<Process> processes = new ArrayList<>();

    private StandIns() {}

    /** Every stand-in that a run of the app needs. */
    public static void startAll() {
        startBackend();
        startSipServer();
    }

    public static synchronized void startBackend() {
        // The backend listens on 443 with the certificate and key under target/stubs; backend()
        // reaches it over HTTPS.
        start(443, "python3", "stubs/backend/backend.py",
                "--cert", "target/stubs/cert.pem", "--key", "target/stubs/key.pem");
    }

    /**
     * The dialer's SIP server: the backend hands out "dial01", and DialActivity registers it with
     * the password it sets itself.
     */
    public static synchronized void startSipServer() {
        start(5060, "python3", "stubs/sipserver/sipserver.py", "--users", "dial01:<SIP_PASSWORD>");
    }

    /**
     * The CTI server of the library jp.co.bravino.a9softphoneapi
     * (http://sip.callhost.example:8180) with its members, and the SIP server that their SIP users
     * register with (sip.callhost.example:5070, control port 5071).
     */
    public static synchronized void startCti() {
        // Each start checks only its own port, so either server can be running already while the
        // other starts.
        start(5070, "python3", "stubs/sipserver/sipserver.py", "--port", "5070", "--control",
                "5071", "--users", "a9m1001:sm1001,a9o2001:so2001,a9o2002:so2002");
        start(8180, "python3", "stubs/cti/cti.py", "--port", "8180", "--members",
                "m1001:mpass:memb:a9m1001:sm1001:300,m1002:mpass:memb:a9m1002:sm1002:0,"
                        + "o2001:opass:ope:a9o2001:so2001:0,o2002:opass:ope:a9o2002:so2002:0");
    }

    /** The live-chat server of LiveChatService at chat.example:7000 (control port 7001). */
    public static synchronized void startLiveChat() {
        start(7000, "python3", "stubs/livechat/livechat.py", "--port", "7000", "--control", "7001");
    }

    /** GETs a control path of the CTI stand-in (e.g. "/stub/connect?id=1"). */
    public static JSONObject cti(String pathAndQuery) {
        // Any failure, including a body that is not JSON, becomes IllegalStateException.
        try (InputStream in = new URL("http://sip.callhost.example:8180" + pathAndQuery).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live-chat stand-in's state (users, distributions, listens). */
    public static JSONObject liveChat() {
        // One command per connection; the answer is a single JSON line.
        try (Socket s = new Socket("127.0.0.1", 7001)) {
            s.getOutputStream().write("state\n".getBytes(StandardCharsets.UTF_8));
            return new JSONObject(new java.io.BufferedReader(new java.io.InputStreamReader(
                    s.getInputStream(), StandardCharsets.UTF_8)).readLine());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized void start(int port, String... command) {
        if (listening(port)) {
            return;
        }
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File("target/stubs/" + port + ".log")).start();
            processes.add(p);
            // The hook is registered once, with the first process; stopAll covers all later ones.
            if (processes.size() == 1) {
                Runtime.getRuntime().addShutdownHook(new Thread(StandIns::stopAll));
            }
            // Polls up to 100 times every 100 ms, about 10 s.
            for (int i = 0; i < 100 && !listening(port); i++) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot start " + String.join(" ", command), e);
        }
        if (!listening(port)) {
            throw new IllegalStateException("stand-in on port " + port + " did not start");
        }
    }

    static void stopAll() {
        for (Process p : processes) {
            // Waits after destroy so ports are free before the JVM exits. An interrupt only moves
            // on to the next process.
            p.destroy();
            try {
                p.waitFor();
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            // Gives up after 200 ms; any failure counts as not listening.
            s.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ends the app's call from the SIP-over-WebSocket stand-in's side, and runs the app until it
     * has left the corner: the app takes no new corner while a call runs.
     */
    public static void endCalls(AppRunner runner) {
        // Only a call still on: a finished one's account may already be someone else's.
        WebRTCSipMessageParameter call = SingletonWebRTCFlow.sharedInstance().messageParameter();
        // Short-circuits: the BYE is sent only for a call that is talking, and the runner waits
        // only if the backend answered "0". optString gives "" when there is no result.
        if (runner != null && call != null && SingletonWebRTCFlow.sharedInstance().isTalking()
                && backend("/stub/sipws_bye?user=" + call.localName).optString("result").equals("0")) {
            runner.runUntil(TopActivity.class, 5000);
        }
    }

    /** Sends one line to the SIP server stand-in's control port and returns its answer. */
    public static String sip(String command) {
        try (Socket s = new Socket("127.0.0.1", 5061)) {
            s.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
            return new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(),
                    StandardCharsets.UTF_8)).readLine();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The last call that the SIP server stand-in holds (state, status, rtp_in, dtmf...). */
    public static JSONObject lastSipCall() {
        try {
            org.json.JSONArray calls = new JSONObject(sip("state")).getJSONArray("calls");
            // Throws IllegalStateException when the server holds no calls.
            return calls.getJSONObject(calls.length() - 1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** GETs a control path of the backend stand-in (e.g. "/stub/config?rej_flg=1"). */
    public static JSONObject backend(String pathAndQuery) {
        try (InputStream in = new URL("https://sip.provider.example" + pathAndQuery).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
