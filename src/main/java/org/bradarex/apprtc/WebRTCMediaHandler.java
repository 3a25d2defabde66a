/*
 * Wraps a PeerConnectionClient so a caller can build a local session description with its ICE
 * candidates written inline, apply a remote offer or answer, and hear about connection events
 * through a delegate. The expected order is initialize, which clears the stored SDP and candidate
 * lists and builds the ICE server list, then createPeerConnection, after which
 * didCreatePeerConnection starts an offer. Client events then fill shared state:
 * onLocalDescription stores the SDP and onIceCandidate sorts candidates into audio and video
 * lists, which createMySdp later merges into one text. disconnect closes the client and swaps in a
 * no-op delegate so later events go nowhere.
 */
package org.bradarex.apprtc;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.bravino.Util.LogUtil;

import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

public class WebRTCMediaHandler implements PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = WebRTCMediaHandler.class.getSimpleName();

    /**
     * Public and set back to null by disconnect; every method other than createPeerConnection that
     * calls it checks for null first, so such calls do nothing before createPeerConnection or
     * after disconnect.
     */
    public PeerConnectionClient peerConnectionClient = null;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private boolean iceConnected;
    /**
     * Filled by onIceCandidate according to sdpMid and read by createMySdp; each initialize
     * recreates both lists empty, so initialize must run before any candidate arrives.
     */
    private ArrayList<IceCandidate> myAudioCandidates;
    private ArrayList<IceCandidate> myVideoCandidates;
    /**
     * The latest local description from onLocalDescription; initialize resets it to null and
     * createMySdp dereferences it, so createMySdp may only be called after that event.
     */
    private SessionDescription mySdp;
    private String mySdpString;
    private AppRTCClient.SignalingParameters signalingParameters;
    /**
     * Starts as a no-op delegate and is reset to one by disconnect, so events raised after
     * teardown call empty methods.
     */
    private WebRTCMediaHandlerDelegate delegate = new NullDelegate();
    private WebRTCMediaParameter parameter = new WebRTCMediaParameter();

    public WebRTCMediaHandler(WebRTCMediaHandlerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Resets the per-session state so the handler can be reused. The STUN server, when given and
     * non-empty, becomes the only ICE server with an empty username and password; otherwise the
     * list stays empty.
     */
    public void initialize(WebRTCMediaParameter parameter) {
        LogUtil.d(TAG,"");

        this.parameter = parameter;

        iceConnected = false;
        myAudioCandidates = new ArrayList<IceCandidate>();
        myVideoCandidates = new ArrayList<IceCandidate>();
        mySdp = null;
        mySdpString = null;

        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        if (parameter.stunServer != null && 0 < parameter.stunServer.length()) {
            iceServers.add(new PeerConnection.IceServer(parameter.stunServer, "", ""));
        }

        signalingParameters = new AppRTCClient.SignalingParameters(iceServers);
    }

    public void createPeerConnection(Context context, EglBase.Context renderEGLContext,
                                     SurfaceViewRenderer localRender,
                                     SurfaceViewRenderer remoteRenders) {
        LogUtil.d(TAG,"");

        // Create peer connection client.
        peerConnectionClient = PeerConnectionClient.getInstance();

        boolean useCamera2 = parameter.useCamera2;
        boolean captureToTexture = parameter.captureToTexture;
        int videoWidth = parameter.videoWidth;
        int videoHeight = parameter.videoHeight;
        int videoFps = parameter.videoFps;
        // VP9 only when useVP9 is set; in every other case VP8 is used.
        String videoCodec = parameter.useVP9 ? "VP9" : "VP8";
        boolean useVideo = parameter.useVideo;
        boolean useAudio = parameter.useAudio;
        boolean disableBuiltInAEC = parameter.disableBuiltInAEC;
        boolean disableBuiltInAGC = parameter.disableBuiltInAGC;
        boolean disableBuiltInNS = parameter.disableBuiltInNS;

        LogUtil.d(TAG, "WebRTCConfig:useCamera2=" + useCamera2);
        LogUtil.d(TAG, "WebRTCConfig:captureToTexture=" + captureToTexture);
        LogUtil.d(TAG, "WebRTCConfig:videoWidth=" + videoWidth);
        LogUtil.d(TAG, "WebRTCConfig:videoHeight=" + videoHeight);
        LogUtil.d(TAG, "WebRTCConfig:videoFps=" + videoFps);
        LogUtil.d(TAG, "WebRTCConfig:videoCodec=" + videoCodec);
        LogUtil.d(TAG, "WebRTCConfig:useVideo=" + useVideo);
        LogUtil.d(TAG, "WebRTCConfig:useAudio=" + useAudio);
        LogUtil.d(TAG, "WebRTCConfig:disableBuiltInAEC=" + disableBuiltInAEC);
        LogUtil.d(TAG, "WebRTCConfig:disableBuiltInAGC=" + disableBuiltInAGC);
        LogUtil.d(TAG, "WebRTCConfig:disableBuiltInNS=" + disableBuiltInNS);

        // The audio codec is fixed to OPUS whatever the parameter object holds; the other literal
        // arguments are fixed values in the constructor's positional order.
        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                useAudio, useVideo, false, useCamera2,
                videoWidth, videoHeight, videoFps, 0, videoCodec, true,
                captureToTexture, 0, "OPUS", false, false,
                disableBuiltInAEC, disableBuiltInAGC, disableBuiltInNS, false);
        // The factory has to exist before createPeerConnection below, and passing this makes the
        // handler the receiver of the PeerConnectionEvents callbacks.
        peerConnectionClient.createPeerConnectionFactory(context, peerConnectionParameters, this);

        // signalingParameters is built by initialize, so initialize must run before this method.
        peerConnectionClient.createPeerConnection(
                renderEGLContext,
                localRender,
                remoteRenders,
                signalingParameters);
    }

    /**
     * Builds the SDP text to send. Each line of the stored description gets a CRLF ending, and
     * lines matching ILBC/8000 are removed. Audio candidates are inserted just before the video
     * media line, so they close the audio section, and video candidates are appended at the end.
     * With no video section, audio candidates go at the end instead. Example: an audio section, a
     * video section, two audio candidates and one video candidate give the audio lines, two
     * a=candidate lines, the video lines, then one a=candidate line.
     */
    public String createMySdp() {
        LogUtil.d(TAG,"");

        String mediaSdp = mySdp.description;
        String sdp = "";

        String[] mediaSdps = mediaSdp.split("\r\n");

        boolean isVideo = false;

        for (int i = 0; i < mediaSdps.length; i++) {
            String sdpLine = mediaSdps[i];
            // A real video media line such as "m=video 9 UDP/TLS/RTP/SAVPF 96" splits into two
            // pieces around the match, which marks the start of the video section.
            String[] strings = sdpLine.split("m=video");
            // Audio candidates are placed just before the video media section
            if (strings != null && 2 <= strings.length) {
                isVideo = true;
                // candidate.sdp holds the attribute body without the "a=" prefix, so the prefix is
                // added here to form an attribute line.
                for (int j = 0; j < myAudioCandidates.size(); j++) {
                    IceCandidate candidate = myAudioCandidates.get(j);
                    sdp += String.format("a=%s" + "\r\n", candidate.sdp);
                }
            }

            // ILBC/8000コーデックのみを強制的に外す
            if (!isMatch("ILBC/8000", sdpLine)) {
                // Every kept line gets a CRLF ending, the last one included.
                if (i < mediaSdps.length - 1) {
                    sdp += String.format("%s" + "\r\n", sdpLine);
                } else {
                    sdp += String.format("%s" + "\r\n", sdpLine);
                }
            }
        }

        // The last line belongs to the video section when there is one, so video candidates land
        // there; otherwise audio candidates go there, since the loop inserted none.
        if (isVideo) {
            for (int j = 0; j < myVideoCandidates.size(); j++) {
                IceCandidate candidate = myVideoCandidates.get(j);
                sdp += String.format("a=%s" + "\r\n", candidate.sdp);
            }
            // With no candidates of that kind, an empty line is added instead, so the text ends
            // with a blank CRLF line.
            if (myVideoCandidates.size() == 0) {
                sdp += "\r\n";
            }

        } else {
            for (int j = 0; j < myAudioCandidates.size(); j++) {
                IceCandidate candidate = myAudioCandidates.get(j);
                sdp += String.format("a=%s" + "\r\n", candidate.sdp);
            }
            if (myAudioCandidates.size() == 0) {
                sdp += "\r\n";
            }
        }

        return sdp;
    }

    /**
     * Wraps the pattern in ".*" on both sides because String.matches must match the whole string,
     * which turns it into a contains test. The pattern is still read as a regex, so special
     * characters in it need escaping.
     */
    private boolean isMatch(String pattern, String source) {
        String ptn = ".*" + pattern + ".*";
        if (source.matches(ptn)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wraps the peer's raw answer text in an ANSWER-typed description and applies it as the remote
     * side.
     */
    public void setRemoteAnswerDescription(String remoteAnswer) {
        LogUtil.d(TAG,"");

        if (peerConnectionClient != null) {
            SessionDescription remoteSdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm("answer"), remoteAnswer);
            peerConnectionClient.setRemoteDescription(remoteSdp);
        }
    }

    public void setRemoteOfferDescription(String remoteOffer) {
        LogUtil.d(TAG,"");

        if (peerConnectionClient != null) {
            // Same path as for an answer, but typed as an OFFER.
            SessionDescription remoteSdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm("offer"), remoteOffer);
            peerConnectionClient.setRemoteDescription(remoteSdp);
        }
    }

    public void stopVideo() {
        LogUtil.d(TAG,"");

        if (peerConnectionClient != null) {
            peerConnectionClient.stopVideoSource();
        }
    }

    public void startVideo() {
        LogUtil.d(TAG,"");

        if (peerConnectionClient != null) {
            peerConnectionClient.startVideoSource();
        }
    }

    /**
     * Clearing the field makes later calls no-ops. The delegate swap keeps events that arrive
     * after close, such as a closed notification, from reaching the caller.
     */
    public void disconnect() {
        LogUtil.d(TAG,"");

        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        delegate = new NullDelegate();
    }

    // Implements PeerConnectionClient.PeerConnectionEvents.
    @Override
    public void onLocalDescription(SessionDescription sdp) {
        LogUtil.d(TAG,"" + sdp.type);

        // Kept for createMySdp. The delegate gets true only for an offer and false for any other
        // type, such as an answer.
        mySdp = sdp;
        if (sdp.type == SessionDescription.Type.OFFER) {
            delegate.webRTCMediaHandlerDidCreateSessionDescription(true);
        } else {
            delegate.webRTCMediaHandlerDidCreateSessionDescription(false);
        }
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        LogUtil.d(TAG,"");

        // Candidates whose sdpMid is neither "audio" nor "video" are dropped and never reach
        // createMySdp.
        if (candidate.sdpMid.equals("audio")) {
            myAudioCandidates.add(candidate);
        }
        if (candidate.sdpMid.equals("video")) {
            myVideoCandidates.add(candidate);
        }
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        LogUtil.d(TAG,"");
    }

    @Override
    public void onIceConnected() {
        LogUtil.d(TAG,"");
    }

    @Override
    public void onIceDisconnected() {
        LogUtil.d(TAG,"");
        // Both ICE disconnection and peer-connection close end the session through
        // webRTCMediaHandlerDidDisconnect, told apart only by the end code.
        delegate.webRTCMediaHandlerDidDisconnect(WebRTCConfig.ESWebRTCEndCode.MediaIceDisconnected);
    }

    @Override
    public void onPeerConnectionClosed() {
        LogUtil.d(TAG,"");
        delegate.webRTCMediaHandlerDidDisconnect(WebRTCConfig.ESWebRTCEndCode.MediaPeerConnectionClosed);
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        LogUtil.d(TAG,"");
    }

    @Override
    public void onPeerConnectionError(final String description) {
        LogUtil.d(TAG,"");
        // Errors go to webRTCMediaHandlerDidFailToConnect instead, each with its own end code:
        // general error, session creation failure or session set failure.
        delegate.webRTCMediaHandlerDidFailToConnect(WebRTCConfig.ESWebRTCEndCode.MediaConnectionFailure);
    }

    @Override
    public void didCreatePeerConnection() {
        LogUtil.d(TAG,"");
        // An offer is created as soon as the connection exists; its SDP later arrives through
        // onLocalDescription.
        if (peerConnectionClient != null) {
            peerConnectionClient.createOffer();
        }
    }

    @Override
    public void didRTCICEGatheringComplete() {
        LogUtil.d(TAG,"");
        delegate.webRTCMediaHandlerDidRTCICEGatheringComplete();
    }

    @Override
    public void didAddRemoteStream() {
        LogUtil.d(TAG,"");
        delegate.webRTCMediaHandlerDidAddRemoteStream();
    }

    @Override
    public void onCreateSessionFailure(String description) {
        LogUtil.d(TAG,"");
        delegate.webRTCMediaHandlerDidFailToConnect(WebRTCConfig.ESWebRTCEndCode.MediaCreateSessionFailure);
    }

    @Override
    public void onSetSessionFailure(String description) {
        LogUtil.d(TAG,"");
        delegate.webRTCMediaHandlerDidFailToConnect(WebRTCConfig.ESWebRTCEndCode.MediaSetSessionFailure);
    }

    /**
     * No-op delegate used by default and after disconnect, so the event handlers can call the
     * delegate without a null check.
     */
    private class NullDelegate implements WebRTCMediaHandlerDelegate {
        @Override
        public void webRTCMediaHandlerDidCreateSessionDescription(boolean isOffer) {
        }

        @Override
        public void webRTCMediaHandlerDidAddRemoteStream() {
        }

        @Override
        public void webRTCMediaHandlerDidDisconnect(WebRTCConfig.ESWebRTCEndCode code) {
        }

        @Override
        public void webRTCMediaHandlerDidRTCICEGatheringComplete() {
        }

        @Override
        public void webRTCMediaHandlerDidFailToConnect(WebRTCConfig.ESWebRTCEndCode code) {
        }
    }

    /**
     * Receives the handler's results: a local description ready (with whether it is an offer), a
     * remote stream added, gathering finished, and a disconnect or a failure with an end code.
     */
    public interface WebRTCMediaHandlerDelegate {
        void webRTCMediaHandlerDidCreateSessionDescription(boolean isOffer);

        void webRTCMediaHandlerDidAddRemoteStream();

        void webRTCMediaHandlerDidDisconnect(WebRTCConfig.ESWebRTCEndCode code);

        void webRTCMediaHandlerDidRTCICEGatheringComplete();

        void webRTCMediaHandlerDidFailToConnect(WebRTCConfig.ESWebRTCEndCode code);
    }

    /**
     * Settings read by initialize and createPeerConnection. The fields are package-private, so
     * outside this package they can only be set through the full constructor. The defaults leave
     * audio, video and each built-in switch off, with zero size and frame rate; a null or empty
     * stunServer means no ICE server.
     */
    public static class WebRTCMediaParameter implements Serializable {
        boolean useCamera2 = false;
        boolean captureToTexture = false;
        int videoFps = 0;
        boolean useVideo = false;
        boolean useAudio = false;
        boolean useVP9 = false;
        int videoWidth = 0;
        int videoHeight = 0;
        String stunServer;
        boolean disableBuiltInAEC = false;
        boolean disableBuiltInAGC = false;
        boolean disableBuiltInNS = false;

        public WebRTCMediaParameter() {
        }

        public WebRTCMediaParameter(boolean useCamera2, boolean captureToTexture, int videoFps,
                                    boolean useVideo, boolean useAudio, boolean useVP9,
                                    int videoWidth, int videoHeight, String stunServer,
                                    boolean disableBuiltInAEC, boolean disableBuiltInAGC, boolean disableBuiltInNS) {
            this.useCamera2 = useCamera2;
            this.captureToTexture = captureToTexture;
            this.videoFps = videoFps;
            this.useVideo = useVideo;
            this.useAudio = useAudio;
            this.useVP9 = useVP9;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.stunServer = stunServer;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
        }
    }
}
