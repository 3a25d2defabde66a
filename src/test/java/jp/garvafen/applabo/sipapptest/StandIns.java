package jp.garvafen.applabo.sipapptest;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Starts the stand-in servers of stubs/ for a run or a test JVM, and reads their state. */
public final class StandIns {
    private static final List<Process> processes = new ArrayList<>();

    private StandIns() {}

    /** Every stand-in that a run of the app needs. */
    public static void startAll() {
        startBackend();
    }

    public static synchronized void startBackend() {
        start(443, "python3", "stubs/backend/backend.py",
                "--cert", "target/stubs/cert.pem", "--key", "target/stubs/key.pem");
    }

    static synchronized void start(int port, String... command) {
        if (listening(port)) {
            return;
        }
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(new File("target/stubs/" + port + ".log")).start();
            processes.add(p);
            if (processes.size() == 1) {
                Runtime.getRuntime().addShutdownHook(new Thread(StandIns::stopAll));
            }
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
            p.destroy();
            try {
                p.waitFor();
            } catch (InterruptedException ignored) {
            }
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ends every call that the SIP-over-WebSocket stand-in holds, and runs the app until it has
     * left the corner: the app takes no new corner while a call runs.
     */
    public static void endCalls(AppRunner runner) {
        if (runner != null && backend("/stub/sipws_bye").optString("result").equals("0")) {
            runner.runUntil(TopActivity.class, 5000);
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
