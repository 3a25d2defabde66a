/*
 * Defines the end codes that the messaging and media code report when a WebRTC session ends, each
 * with a fixed integer id from 0 to 11, plus the library's version string.
 */
package org.bradarex.apprtc;

public class WebRTCConfig {

    public enum ESWebRTCEndCode {
        ESWebRTCEndForNormal(0),
        ESWebRTCInitFailure(1),
        MediaCreateSessionFailure(2),
        MediaSetSessionFailure(3),
        MediaConnectionFailure(4),
        MediaIceDisconnected(5),
        MediaPeerConnectionClosed(6),
        MessageSocketFailure(7),
        MessageSocketGetMethodFailure(8),
        MessageSocketEndForAnyReason(9),
        MessageSocketInvalidMethod(10),
        MessageSocketCLose(11);

        /**
         * Each constant's numeric code, fixed by its declaration and not changed afterward.
         */
        private final int id;

        ESWebRTCEndCode(int i) {
            this.id = i;
        }
    }

    static final public String  kESWebRtcVersion = "1.0.0";

}
