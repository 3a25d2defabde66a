/*
 * Holds the types for a signaling message layer. It has a Serializable parameter object carrying
 * the server URL, local and peer names, authorization code, room and peep ids, bandwidths and a
 * user type. It also has a delegate interface for received answers, offers, error, start and stop
 * codes and JSON options, plus a no-op delegate. The outer class itself holds only string
 * constants.
 */
package org.bradarex.apprtc;

import java.io.Serializable;

import org.json.JSONObject;

public class WebRTCMessageHandler {
    private static final String TAG = WebRTCMessageHandler.class.getSimpleName();

    private static final String OS_NAME = "android";
    private static final String change_peer_quality = "change_peer_quality";

    /**
     * CRLF, the same line separator that SDP text uses.
     */
    private static final String deliminater = "\r\n";

    /**
     * Defaults are empty strings and zero local bandwidth, while both bandwidth arrays and
     * userType start as null; only localName is public.
     */
    public static class WebRTCMessageParameter implements Serializable {
        String url = "";
        public String localName = "";
        String authorizationCode = "";
        String peerName = "";
        String roomId = "";
        String peepId = "";
        int localBandwidth = 0;
        int[] remoteBandwidths = null;
        String[] remoteBandwidthsString = null;
        String userType;


        public WebRTCMessageParameter() {
        }

        public WebRTCMessageParameter(String url, String localName, String authorizationCode,
                                      String peerName, String roomId, String peepId,
                                      int localBandwidth, int[] remoteBandwidths, String[] remoteBandwidthsString,
                                      String userType) {
            this.url = url;
            this.localName = localName;
            this.authorizationCode = authorizationCode;
            this.peerName = peerName;
            this.roomId = roomId;
            this.peepId = peepId;
            this.localBandwidth = localBandwidth;
            this.remoteBandwidths = remoteBandwidths;
            this.remoteBandwidthsString = remoteBandwidthsString;
            this.userType = userType;
        }
    }

    /**
     * Callbacks for incoming signaling results; errors carry an end code together with a message
     * text.
     */
    public interface WebRTCMessageHandlerDelegate {
        void webRTCMessageHandlerDidReceiveAnswer(String localAnswer);
        void webRTCMessageHandlerDidReceiveOffer(String localOffer);
        void webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode code, String mess);
        void webRTCMessageHandlerDidReceiveStartCode(int startCode);
        void webRTCMessageHandlerDidReceiveStopCode(int stopCode);
        void webRTCMessageHandlerDidReceiveOption(JSONObject option);
    }

    /**
     * Public so callers can install it to ignore every message callback instead of passing null.
     */
    public static class NullDelegate implements WebRTCMessageHandlerDelegate {
        public void webRTCMessageHandlerDidReceiveAnswer(String localAnswer) {
        }

        public void webRTCMessageHandlerDidReceiveOffer(String localOffer) {
        }

        public void webRTCMessageHandlerDidReceiveErrorCode(WebRTCConfig.ESWebRTCEndCode code, String mess) {
        }

        public void webRTCMessageHandlerDidReceiveStartCode(int startCode) {
        }

        public void webRTCMessageHandlerDidReceiveStopCode(int stopCode) {
        }

        public void webRTCMessageHandlerDidReceiveOption(JSONObject option) {
        }
    }
}
