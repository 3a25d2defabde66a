/*
 * Runs one SIP call over a WebSocket opened with the "sip" subprotocol, talking to a server that
 * asks for digest credentials. open connects, and when the socket opens the observer sends an
 * INVITE with no credentials. The observer takes the nonce from the first Unauthorized reply and
 * signals the delegate; sendOfferMessage then sends a second INVITE carrying the digest response
 * and the offer SDP. A 200 OK has its SDP pulled out, is answered with an ACK and is handed to the
 * delegate as the answer, while close sends a BYE and disconnects. The message builders share
 * parameter, callId, lastReceiveMessage and the observer's nonce, so open must run before any
 * send.
 */
package org.bradarex.apprtc;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import jp.co.bravino.Util.LogUtil;

import org.json.JSONObject;

public class SipMessageHandler {
    private static final String TAG = SipMessageHandler.class.getSimpleName();

    /**
     * Adds the SIP domain, the host part of every sip: URI the builders write. The base fields it
     * fills supply the WebSocket address (url), the caller's user name (localName), the digest
     * password (authorizationCode) and the callee (peerName).
     */
    public static class WebRTCSipMessageParameter extends WebRTCMessageHandler.WebRTCMessageParameter {
        String  sipUri;

        public WebRTCSipMessageParameter() {
            sipUri = "";
        }

        public WebRTCSipMessageParameter(String sipUri, String url, String localName, String authorizationCode, String peerName) {
            this.sipUri = sipUri;
            this.url = url;
            this.localName = localName;
            this.authorizationCode = authorizationCode;
            this.peerName = peerName;
        }
    }

    /**
     * Never null, because the constructor and close substitute NullDelegate, so callbacks call it
     * without a check.
     */
    private WebRTCMessageHandler.WebRTCMessageHandlerDelegate   delegate = new WebRTCMessageHandler.NullDelegate();

    private WebRTCSipMessageParameter parameter = new WebRTCSipMessageParameter();

    private final String SIP_VERSION = "SIP/2.0";
    private final String SIP_PROTOCOL = "TCP";
    /**
     * Via always advertises this fixed address and port, whatever the socket's real local endpoint
     * is.
     */
    private final String LOCAL_ADDRESS = "0.0.0.0";
    private final String PORT = "5060";
    private final String REALM = "asterisk";

    private WebSocketConnection mWebSocketClient;
    private WebSocket.WebSocketConnectionObserver wsObserver;
    /**
     * Generated by setCallId on first use and never reset here, so every INVITE, ACK and BYE from
     * this handler shares one Call-ID.
     */
    private String callId = "";
    /**
     * Full text of the most recent reply; ACK and BYE copy their Via, From and To lines from it.
     */
    private String lastReceiveMessage = "";
    /**
     * Set by the first Unauthorized reply, so later ones neither replace the nonce nor signal the
     * delegate again.
     */
    private boolean didReceiveUnAuthorized = false;
    private static final String deliminater = "\r\n";

    public SipMessageHandler(WebRTCMessageHandler.WebRTCMessageHandlerDelegate delegate) {
        if (delegate == null) {
            this.delegate = new WebRTCMessageHandler.NullDelegate();

        } else {
            this.delegate = delegate;

        }
    }

    public void open(WebRTCSipMessageParameter parameter, boolean initiator) {
        LogUtil.d(TAG, "");

        this.parameter = parameter;

        // The client field is assigned before connect because onOpen sends through it.
        mWebSocketClient = new WebSocketConnection();
        this.wsObserver = new WebSocketObserver();
        try {
            String[] protocols = {"sip"};
            mWebSocketClient.connect(new URI(parameter.url), protocols, wsObserver, new WebSocketOptions());
        } catch (URISyntaxException e) {
            LogUtil.e(TAG, "Websocket Error " + e.getMessage());
            // Connection errors are reported to the delegate as MessageSocketFailure rather than
            // thrown to the caller.
            delegate.webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode.MessageSocketFailure, e.getMessage());
        } catch (WebSocketException e) {
            LogUtil.e(TAG, "Websocket Error " +  e.getMessage());
            delegate.webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode.MessageSocketFailure, e.getMessage());
        }
    }

    public void close() {
        LogUtil.d(TAG, "");

        // Send and disconnect are guarded separately and their failures ignored, so a BYE that
        // cannot be sent does not stop the disconnect.
        if (mWebSocketClient != null) {
            try {
                mWebSocketClient.sendTextMessage(stopMessage());
            } catch (Exception e) {

            }

            try {
                mWebSocketClient.disconnect();
            } catch (Exception e) {

            }
        }

        // Callbacks that arrive after this point, including onClose from the disconnect, reach
        // NullDelegate instead of the caller's delegate.
        delegate = new WebRTCMessageHandler.NullDelegate();

    }

    public void sendOfferMessage(String offerSdp) {
        LogUtil.d(TAG, "");

        // The client is null before open and after onClose; the guard also ensures wsObserver is
        // the WebSocketObserver that offerMessage casts. Calling this before the first
        // Unauthorized reply puts an empty nonce into the digest.
        if (mWebSocketClient != null) {
            mWebSocketClient.sendTextMessage(offerMessage(offerSdp));
        }

    }

    public void sendAnswerMessage(String answerSdp) {
        LogUtil.d(TAG, "");

        // Sends an ACK whose Via, From and To come from the last received reply.
        if (mWebSocketClient != null) {
            mWebSocketClient.sendTextMessage(answerMessage(answerSdp));
        }

    }

    public void sendChangePeerQuality(int size) {
        // SIP Session does not support operation peer quality.
    }

    /**
     * Serves as both the Request-URI and the digest uri; for example, peerName "200" and sipUri
     * "h" give "sip:200@h".
     */
    private String getUri() {
        return String.format("sip:%s@%s", parameter.peerName, parameter.sipUri);
    }

    private String setStartLine(String method) {
        return String.format("%s %s %s", method, getUri() ,SIP_VERSION);
    }

    private String setVia() {
        // setBranch draws two new random numbers on each call, so every request gets its own Via
        // branch.
        return String.format("Via: %s/%s %s:%s;branch=%s", SIP_VERSION, SIP_PROTOCOL, LOCAL_ADDRESS, PORT, setBranch());
    }

    private String setMaxForwards() {
        return String.format("Max-Forwards: 70");
    }

    private String setFrom() {
        // The tag is "s" followed by a fresh random number on each call, so the two INVITEs carry
        // different From tags.
        return String.format("From: \"%s\"<sip:%s@%s>;tag=s%s", parameter.localName, parameter.localName, parameter.sipUri, geTag());
    }

    private String setTo() {
        return String.format("To: \"%s\"<sip:%s@%s>", parameter.peerName, parameter.peerName, parameter.sipUri);
    }

    private String setCallId() {
        if (callId == null || callId.length() == 0) {
            // getRand yields 0 to 999999998, and %07d pads to at least seven digits: 42 becomes
            // "0000042", while larger values keep up to nine digits.
            callId = String.format("%07d", getRand());
        }

        return String.format( "Call-ID: %s@%s", callId, parameter.sipUri);
    }

    private String setBranch() {
        return String.format("z9hG4bk-%07d-%07d", getRand(), getRand());
    }

    private String setCseq(int no, String method) {
        return String.format("CSeq: %d %s", no, method);
    }

    private String setContact() {
        return String.format("Contact: <sip:%s>", String.format("%s@%s", parameter.localName, parameter.sipUri));
    }

    private String setContentType() {
        return String.format("Content-Type: application/sdp");
    }

    private String setContentLength(int length) {
        return String.format("Content-Length: %d", length);
    }

    private String setAuthorization(String realm, String nonce, String uri, String algorithm) {
        // Both the realm in the header and the realm hashed into the response are the REALM
        // constant. offerMessage passes getUri(), the same URI as its start line.
        String response = getAuthorizationCode(parameter.localName, parameter.authorizationCode, uri, nonce);

        return String.format("Authorization: Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", response=\"%s\", algorithm=%s", parameter.localName, REALM, nonce, uri, response, algorithm);
    }

    private String setBlankLine() {
        // Header helpers return their line without a terminator. The builders append this CRLF
        // after each header, and a second CRLF after the last one forms the empty line that ends
        // the header section.
        return String.format("%s", deliminater);
    }

    /**
     * First INVITE, CSeq 1, with no credentials and no body. onOpen sends it to draw the
     * Unauthorized reply that carries the nonce.
     */
    private String startMessage() {
        String message = "";

        message += setStartLine("INVITE");
        message += setBlankLine();
        message += setVia();
        message += setBlankLine();
        message += setMaxForwards();
        message += setBlankLine();
        message += setFrom();
        message += setBlankLine();
        message += setTo();
        message += setBlankLine();
        message += setCallId();
        message += setBlankLine();
        message += setCseq(1, "INVITE");
        message += setBlankLine();
        message += setContact();
        message += setBlankLine();
        message += setContentLength(0);
        message += setBlankLine();
        message += setBlankLine();

        return message;
    }

    public void sendOption(JSONObject message) {
        LogUtil.d(TAG, "");

        if (mWebSocketClient != null) {
            mWebSocketClient.sendTextMessage(optionMessage(message.toString()));
        }

    }

    /**
     * BYE with CSeq 3, numbered after INVITEs 1 and 2. Via, From and To are copied from
     * lastReceiveMessage, and any header not found there becomes an empty line.
     */
    private String stopMessage() {
        String message = "";

        message += setStartLine("BYE");
        message += setBlankLine();
        message += getVia(lastReceiveMessage);
        message += setBlankLine();
        message += getFrom(lastReceiveMessage);
        message += setBlankLine();
        message += getTo(lastReceiveMessage);
        message += setBlankLine();
        message += setCallId();
        message += setBlankLine();
        message += setCseq(3, "BYE");
        message += setBlankLine();
        message += setContentLength(0);
        message += setBlankLine();
        message += setBlankLine();

        return message;
    }

    /**
     * Second INVITE, CSeq 2, with an Authorization header computed from the nonce the observer
     * stored. Content-Length counts offerSdp alone, not the two CRLFs appended after it.
     */
    private String offerMessage(String offerSdp) {
        String message = "";

        message += setStartLine("INVITE");
        message += setBlankLine();
        message += setVia();
        message += setBlankLine();
        message += setMaxForwards();
        message += setBlankLine();
        message += setFrom();
        message += setBlankLine();
        message += setTo();
        message += setBlankLine();
        message += setCallId();
        message += setBlankLine();
        message += setCseq(2, "INVITE");
        message += setBlankLine();
        message += setContact();
        message += setBlankLine();
        message += setAuthorization(REALM, ((WebSocketObserver)wsObserver).nonce, getUri(), "MD5");
        message += setBlankLine();
        message += setContentType();
        message += setBlankLine();
        message += setContentLength(offerSdp.length());
        message += setBlankLine();
        message += setBlankLine();
        message += offerSdp;
        message += setBlankLine();
        message += setBlankLine();

        return message;
    }

    /**
     * ACK with CSeq 2 to match the authenticated INVITE. It is sent automatically on 200 OK, when
     * lastReceiveMessage already holds that reply.
     */
    private String answerMessage(String answerSdp) {
        String message = "";

        message += setStartLine("ACK");
        message += setBlankLine();
        message += getVia(lastReceiveMessage);
        message += setBlankLine();
        message += getFrom(lastReceiveMessage);
        message += setBlankLine();
        message += getTo(lastReceiveMessage);
        message += setBlankLine();
        message += setCallId();
        message += setBlankLine();
        message += setCseq(2, "ACK");
        message += setBlankLine();
        message += setContentLength(0);
        message += setBlankLine();
        message += setBlankLine();

        return message;
    }

    private String optionMessage(String option) {
        String message = "";

        return message;
    }

    /**
     * Computes the digest response without qop: HA1 = MD5(user:realm:password) and HA2 =
     * MD5("INVITE":uri), each as lowercase hex, then MD5(HA1:nonce:HA2). digest(byte[]) resets md
     * after each hash, so one instance serves all three.
     */
    private String getAuthorizationCode(String userName, String password, String uri, String nonce) {

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            String ha1 = userName + ":" + REALM + ":" + password;
            String ha2 = "INVITE" + ":" + uri;

            byte[] bytes1 = md.digest(ha1.getBytes());
            String md5_ha1 = "";
            for (int i = 0; i < bytes1.length; i++) {
                // %02x on a byte gives two hex digits, with negative bytes in unsigned form (-1
                // becomes "ff"), so the 16 MD5 bytes become 32 characters.
                md5_ha1 += String.format("%02x", bytes1[i]);
            }

            byte[] bytes2 = md.digest(ha2.getBytes());
            String md5_ha2 = "";
            for (int i = 0; i < bytes2.length; i++) {
                md5_ha2 += String.format("%02x", bytes2[i]);
            }

            String response = md5_ha1 + ":" + nonce + ":" + md5_ha2;
            byte[] bytes3 = md.digest(response.getBytes());
            response = "";
            for (int i = 0; i < bytes3.length; i++) {
                response += String.format("%02x", bytes3[i]);
            }
            LogUtil.d(TAG, "response calculated");

            return response;
        } catch (NoSuchAlgorithmException e) {
            LogUtil.w(TAG, "NoSuchAlgorithmException: " + e);
        }

        // Reached when MD5 is unavailable; the header then carries an empty response.
        return "";
    }

    private String geTag() {
        return String.format("%07d", getRand());
    }

    private int getRand() {
        SecureRandom rand = new SecureRandom();

        return rand.nextInt(999999999);
    }

    private String getVia(String message) {
        // Returns the first CRLF-separated line that contains the label anywhere in it, or "" when
        // no line does; getFrom and getTo work the same way.
        String[] info = message.split( deliminater );

        for (int i = 0; i < info.length; i++) {
            if (info[i].contains("Via: ")) {
                return info[i];
            }
        }

        return "";
    }

    private String getFrom(String message) {
        String[] info = message.split( deliminater );

        for (int i = 0; i < info.length; i++) {
            if (info[i].contains("From: ")) {
                return info[i];
            }
        }

        return "";
    }

    private String getTo(String message) {
        String[] info = message.split( deliminater );

        for (int i = 0; i < info.length; i++) {
            if (info[i].contains("To: ")) {
                return info[i];
            }
        }

        return "";
    }

    /**
     * Receives socket events and keeps the nonce from the Unauthorized reply, which offerMessage
     * reads through a cast.
     */
    private class WebSocketObserver implements WebSocket.WebSocketConnectionObserver {
        protected String nonce = "";

        public WebSocketObserver() {}

        @Override
        public void onOpen() {
            LogUtil.i(TAG, "Websocket is Opened");

            // The unauthenticated INVITE goes out as soon as the socket opens.
            mWebSocketClient.sendTextMessage(startMessage());
        }

        @Override
        public void onClose(WebSocketCloseNotification code, String reason) {
            LogUtil.i(TAG, "Websocket is Closed :" + reason);

            // Clearing the client turns later sends into no-ops through their null guards.
            mWebSocketClient = null;

            delegate.webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode.MessageSocketCLose, reason);
        }

        @Override
        public void onTextMessage(String payload) {
            // The first element is the SIP start or status line. A payload made only of CRLFs
            // splits into zero elements, because split drops trailing empty strings, and is
            // reported as a method failure.
            String[] info = payload.split( deliminater );
            if (info.length < 1) {
                 LogUtil.e(TAG, "Websocket failed to get methodType");
                 delegate.webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode.MessageSocketGetMethodFailure, payload);
                 return;
            }
            String methodType = info [0];
            if (methodType == null) {
                LogUtil.e(TAG, "Websocket methodType is null");
                delegate.webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode.MessageSocketGetMethodFailure, payload);
                return;
            }
            LogUtil.i(TAG, "Websocket methodType is " + methodType);
            // Stored before dispatch, so the ACK built for a 200 OK copies that reply's headers.
            lastReceiveMessage = payload;

            // Checked before the 1xx and 200 branches; a repeated Unauthorized reply falls through
            // silently with no error.
            if (methodType.contains("Unauthorized")) {
                if (!didReceiveUnAuthorized) {
                    didReceiveUnAuthorized = true;
                    nonce = getNonce(info);
                    // After start code 0, sendOfferMessage sends credentials computed from this
                    // nonce.
                    delegate.webRTCMessageHandlerDidReceiveStartCode(0);
                }

            } else if (methodType.startsWith("SIP/2.0 1")) {
                // a provisional reply (Trying, Ringing, Session Progress): wait until OK

            } else if (methodType.contains("200 OK")) {
                // Empty when the reply has no line starting with "v="; the delegate still receives
                // it.
                String sdp = getSdp(info);

                if (mWebSocketClient != null) {
                    mWebSocketClient.sendTextMessage(answerMessage(""));
                }

                delegate.webRTCMessageHandlerDidReceiveAnswer(sdp);

            } else {
                // Any other first line, such as "SIP/2.0 486 Busy Here", ends up here and is
                // reported as MessageSocketInvalidMethod.
                LogUtil.e(TAG, "Websocket " + methodType + " is not allocated!");
                delegate.webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode.MessageSocketInvalidMethod, payload);
            }

        }

        @Override
        public void onRawTextMessage(byte[] payload) {

        }

        @Override
        public void onBinaryMessage(byte[] payload) {

        }

        /**
         * Rebuilds the body from the first line starting with "v=" through the end, adding CRLF
         * after each line. Empty lines inside the body survive as empty elements, but trailing
         * ones already dropped by split do not come back.
         */
        private String getSdp(String[] info) {
            int pos = -1;
            for (int i = 0; i < info.length; i++) {
                if (info[i].startsWith("v=")) {
                    pos = i;
                    break;
                }
            }

            String sdp = "";
            if (pos < 0) {
                return sdp;
            }

            for (int i = pos; i < info.length; i++) {
                sdp += info[i];
                sdp += deliminater;
            }

            return sdp;
        }

        private String getNonce(String[] info) {
            String authenticate = "";

            for (int i = 0; i < info.length; i++) {
                if (info[i].contains("Authenticate")) {
                    authenticate = info[i];
                    break;
                }
            }

            // This keeps everything after "nonce=" up to the next comma, the end of its parameter,
            // and then strips every quote.
            authenticate = getSubString(authenticate, "nonce=", null).split(",")[0];

            // For example, `WWW-Authenticate: Digest realm="asterisk",nonce="ab12"` gives `"ab12"`
            // after the split, and ab12 once the quotes are removed.
            return authenticate.replace("\"", "");
        }

    }

    /**
     * Returns the text after the first key1 and up to the first key2, or to the end when key2 is
     * null; with key1 null it starts at index 0. For example, ("a nonce=xy", "nonce=", null) gives
     * "xy".
     */
    private static String getSubString(String str, String key1, String key2) {
        if (str == null) { return ""; }

        int start = 0;
        if (key1 != null) {
            start = str.indexOf(key1) + key1.length();
        }
        int len = str.length();
        int end = len;
        if (key2 != null) {
            end = str.indexOf(key2);
        }

        return str.substring(start, end);
    }
}
