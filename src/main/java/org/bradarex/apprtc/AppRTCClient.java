package org.bradarex.apprtc;

import java.util.List;

import org.webrtc.PeerConnection;

/**
 * Holds the parameters a signalling channel hands to the peer connection.
 */
public interface AppRTCClient {

    /**
     * Only the ICE servers are carried; the SIP signalling supplies the rest itself.
     */
    class SignalingParameters {
        /**
         * Must not be null, because createPeerConnection reads its size.
         */
        public final List<PeerConnection.IceServer> iceServers;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }
}
