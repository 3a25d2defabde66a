/*
 * Stand-in for de.tavendo.autobahn.WebSocketConnection (Autobahn|Android, not served by the
 * registry): hands on to org.java-websocket's client and calls the observer on the thread that
 * created the connection.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification;

public class WebSocketConnection implements WebSocket {
    private final Handler handler;
    private WebSocketClient client;

    public WebSocketConnection() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * The options argument is ignored in this stub, while Autobahn applies the WebSocketOptions it
     * is given to the connection.
     */
    public void connect(URI uri, String[] subprotocols, final WebSocketConnectionObserver observer,
                        WebSocketOptions options) throws WebSocketException {
        String scheme = uri.getScheme();
        if (!"ws".equals(scheme) && !"wss".equals(scheme)) {
            throw new WebSocketException("unsupported scheme: " + scheme);
        }
        List<org.java_websocket.protocols.IProtocol> protocols = new ArrayList<>();
        if (subprotocols != null) {
            for (String p : subprotocols) {
                protocols.add(new Protocol(p));
            }
        }
        Draft_6455 draft = new Draft_6455(Collections.emptyList(), protocols);
        client = new WebSocketClient(uri, draft) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                handler.post(observer::onOpen);
            }

            @Override
            public void onMessage(String message) {
                handler.post(() -> observer.onTextMessage(message));
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                handler.post(() -> observer.onBinaryMessage(data));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // This stub produces only three of the close notifications, while Autobahn also
                // reports protocol, internal and server errors.
                WebSocketCloseNotification n = code == CloseFrame.NORMAL ? WebSocketCloseNotification.NORMAL
                        : code == CloseFrame.NEVER_CONNECTED ? WebSocketCloseNotification.CANNOT_CONNECT
                        : WebSocketCloseNotification.CONNECTION_LOST;
                handler.post(() -> observer.onClose(n, reason));
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        client.connect();
    }

    public void sendTextMessage(String payload) {
        if (client != null && client.isOpen()) {
            client.send(payload);
        }
    }

    public void disconnect() {
        if (client != null) {
            client.close();
        }
    }
}
