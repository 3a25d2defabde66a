/*
 * Singleton that builds and runs one WebRTC peer connection at a time for an audio call in which
 * this side sends the offer. Callers go createPeerConnectionFactory, createPeerConnection,
 * createOffer, then setRemoteDescription with the answer, and finally close; the single executor
 * keeps that order. isError latches after a failure and stops further offer/answer steps until the
 * next createPeerConnectionFactory clears it. SDP and ICE results come back through
 * ConnectionObserver, which posts them onto the executor and drops those from a replaced, closed
 * or failed connection.
 */
package org.bradarex.apprtc;

import android.content.Context;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import jp.co.bravino.Util.LogUtil;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;

/**
 * Process-wide peer connection client for the offering side of an audio call.
 * Every public method only queues its work on one executor thread, so calls run in the order they
 * were made, and every PeerConnectionEvents callback is delivered on that thread (not on the main
 * looper). This build has no video source, so the renderers are not used.
 */
public class PeerConnectionClient {
    private static final String TAG = PeerConnectionClient.class.getSimpleName();
    /**
     * Id given to the local audio track in createPeerConnectionInternal, which adds it under
     * STREAM_ID.
     */
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String STREAM_ID = "ARDAMS";
    private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";

    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
     */
    private static final PeerConnectionClient instance = new PeerConnectionClient();

    /**
     * One thread runs every queued task, so public calls take effect in the order made and the
     * session fields need no locking.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            // Daemon, so an idle worker does not keep the JVM alive; nothing in this class shuts
            // the executor down.
            thread.setDaemon(true);
            return thread;
        }
    });

    // The fields below are only touched on the executor thread.
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    /**
     * Observer of the current connection; ConnectionObserver.isCurrent compares itself against
     * this field to discard callbacks from a replaced connection.
     */
    private ConnectionObserver observer;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    /**
     * Built in createPeerConnectionInternal and passed to every createOffer.
     */
    private MediaConstraints sdpMediaConstraints;
    /**
     * Holds the offer from onCreateSuccess until onSetSuccess hands it to onLocalDescription.
     */
    private SessionDescription localSdp;
    private PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionEvents events;
    /**
     * Set by reportError, onCreateFailure or onSetFailure; while true, createOffer,
     * setRemoteDescription and all observer callbacks do nothing, until
     * createPeerConnectionFactoryInternal clears it.
     */
    private boolean isError;
    /**
     * Mute state from setAudioEnabled; applied to the track when the track is created, and reset
     * to true for each new session.
     */
    private boolean enableAudio = true;

    /**
     * Peer connection parameters.
     */
    public static class PeerConnectionParameters {
        public final boolean audioCallEnabled;
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean useCamera2;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean captureToTexture;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean enableLevelControl;

        public PeerConnectionParameters(boolean audioCallEnabled, boolean videoCallEnabled,
                                        boolean loopback, boolean useCamera2,
                                        int videoWidth, int videoHeight, int videoFps,
                                        int videoMaxBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, boolean captureToTexture,
                                        int audioStartBitrate, String audioCodec,
                                        boolean noAudioProcessing, boolean aecDump,
                                        boolean disableBuiltInAEC, boolean disableBuiltInAGC,
                                        boolean disableBuiltInNS, boolean enableLevelControl) {
            this.audioCallEnabled = audioCallEnabled;
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.useCamera2 = useCamera2;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.captureToTexture = captureToTexture;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.enableLevelControl = enableLevelControl;
        }
    }

    /**
     * Peer connection events, all delivered on the client's executor thread.
     */
    public interface PeerConnectionEvents {
        /**
         * Callback fired once local SDP is created and set.
         */
        void onLocalDescription(final SessionDescription sdp);

        /**
         * Callback fired once local Ice candidate is generated.
         */
        void onIceCandidate(final IceCandidate candidate);

        /**
         * Callback fired once local ICE candidates are removed.
         */
        void onIceCandidatesRemoved(final IceCandidate[] candidates);

        /**
         * Callback fired once connection is established (IceConnectionState is CONNECTED).
         */
        void onIceConnected();

        /**
         * Callback fired once connection is closed (IceConnectionState is DISCONNECTED).
         */
        void onIceDisconnected();

        /**
         * Callback fired once peer connection is closed.
         */
        void onPeerConnectionClosed();

        /**
         * Callback fired once peer connection statistics is ready.
         */
        void onPeerConnectionStatsReady(final StatsReport[] reports);

        /**
         * Callback fired once peer connection error happened.
         */
        void onPeerConnectionError(final String description);

        /**
         * Callback fired once the peer connection and its local audio track exist.
         */
        void didCreatePeerConnection();

        /**
         * Callback fired once local ICE candidate gathering has completed.
         */
        void didRTCICEGatheringComplete();

        /**
         * Callback fired once a remote media stream is added.
         */
        void didAddRemoteStream();

        /**
         * Callback fired when the local SDP could not be created.
         */
        void onCreateSessionFailure(String description);

        /**
         * Callback fired when a local or remote SDP could not be set.
         */
        void onSetSessionFailure(String description);
    }

    private PeerConnectionClient() {
    }

    public static PeerConnectionClient getInstance() {
        return instance;
    }

    /**
     * Starts a new session: the events and parameters replace those of any earlier (closed)
     * session.
     */
    public void createPeerConnectionFactory(final Context context,
                                            final PeerConnectionParameters peerConnectionParameters,
                                            final PeerConnectionEvents events) {
        // Only queues the work, so the factory exists once this task has run; a
        // createPeerConnection queued after this call finds it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                createPeerConnectionFactoryInternal(peerConnectionParameters, events);
            }
        });
    }

    public void createPeerConnection(final EglBase.Context renderEGLContext,
                                     final SurfaceViewRenderer localRender,
                                     final SurfaceViewRenderer remoteRender,
                                     final AppRTCClient.SignalingParameters signalingParameters) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                createPeerConnectionInternal(signalingParameters);
            }
        });
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Skipped without any event when there is no connection or an error has latched;
                // otherwise the result arrives later through observer.onCreateSuccess or
                // onCreateFailure.
                if (peerConnection != null && !isError) {
                    LogUtil.d(TAG, "PC Create OFFER");
                    peerConnection.createOffer(observer, sdpMediaConstraints);
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Same guard as createOffer; the outcome reaches onSetSuccess or onSetFailure, and
                // onSetSuccess tells the answer from the offer by whether a remote description
                // exists.
                if (peerConnection == null || isError) {
                    return;
                }
                LogUtil.d(TAG, "Set remote SDP: " + sdp.type.canonicalForm());
                peerConnection.setRemoteDescription(observer, sdp);
            }
        });
    }

    /**
     * Only logs, as does startVideoSource; this client has no video source.
     */
    public void stopVideoSource() {
        LogUtil.d(TAG, "No video source to stop.");
    }

    public void startVideoSource() {
        LogUtil.d(TAG, "No video source to start.");
    }

    /**
     * Mutes or unmutes the local audio track. The setting also applies to a track created later in
     * the same session.
     */
    public void setAudioEnabled(final boolean enable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                enableAudio = enable;
                // Before createPeerConnection has run there is no track yet, so only the flag
                // changes.
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(enableAudio);
                }
            }
        });
    }

    /**
     * Releases the peer connection; onPeerConnectionClosed then goes to this session's events.
     */
    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    private void createPeerConnectionFactoryInternal(PeerConnectionParameters parameters,
                                                     PeerConnectionEvents events) {
        LogUtil.d(TAG, "Create peer connection factory.");
        // Resetting isError and enableAudio here lets a new session start after an earlier one
        // failed or was muted.
        this.peerConnectionParameters = parameters;
        this.events = events;
        isError = false;
        enableAudio = true;
        if (parameters.videoCallEnabled) {
            LogUtil.w(TAG, "Video is not available in this build; the call is audio only.");
        }
        // A fresh factory for each session; closeInternal sets it back to null.
        factory = new PeerConnectionFactory();
    }

    private void createPeerConnectionInternal(AppRTCClient.SignalingParameters signalingParameters) {
        // Reached before the factory task has run, after close, or after an error; it only logs
        // and does not call reportError, so no error event fires.
        if (factory == null || isError) {
            LogUtil.e(TAG, "Peerconnection factory is not created");
            return;
        }
        // reportError latches isError, so a later createOffer in this session is skipped.
        if (signalingParameters == null) {
            reportError("No signaling parameters.");
            return;
        }
        LogUtil.d(TAG, "Create peer connection. ICE servers: " + signalingParameters.iceServers.size());

        sdpMediaConstraints = new MediaConstraints();
        // The offer asks to receive audio and not video.
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        MediaConstraints pcConstraints = new MediaConstraints();
        // DTLS-SRTP key agreement is requested as an optional constraint, not a mandatory one.
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "true"));

        // Cleared so an offer from an earlier connection cannot be reported for this one.
        localSdp = null;
        // A new observer per connection: once the field is replaced, callbacks still queued from
        // the old connection fail isCurrent.
        observer = new ConnectionObserver();
        peerConnection = factory.createPeerConnection(signalingParameters.iceServers, pcConstraints, observer);

        // Without audioCallEnabled no local track is added, yet the offer still asks to receive
        // audio.
        if (peerConnectionParameters.audioCallEnabled) {
            audioSource = factory.createAudioSource(new MediaConstraints());
            localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
            // Applies a setAudioEnabled(false) that ran earlier in this session, before the track
            // existed.
            localAudioTrack.setEnabled(enableAudio);
            peerConnection.addTrack(localAudioTrack, Collections.singletonList(STREAM_ID));
        }

        LogUtil.d(TAG, "Peer connection created.");
        // createOffer has to be queued after createPeerConnection; a createOffer queued earlier
        // finds no connection and does nothing.
        events.didCreatePeerConnection();
    }

    private void closeInternal() {
        LogUtil.d(TAG, "Closing peer connection.");
        if (peerConnection != null) {
            // After dispose the field is nulled, and the observer just after, so callbacks still
            // queued from this connection fail isCurrent.
            peerConnection.dispose();
            peerConnection = null;
        }
        observer = null;
        localAudioTrack = null;
        audioSource = null;
        // With the factory null, a later createPeerConnection only logs and returns until
        // createPeerConnectionFactory runs again.
        factory = null;
        localSdp = null;
        sdpMediaConstraints = null;
        peerConnectionParameters = null;

        // events is taken and cleared before the callback runs, so onPeerConnectionClosed reaches
        // this session's listener once; a second close finds no listener and only logs.
        PeerConnectionEvents closedEvents = events;
        events = null;
        LogUtil.d(TAG, "Closing peer connection done.");
        if (closedEvents != null) {
            closedEvents.onPeerConnectionClosed();
        }
    }

    private void reportError(final String errorMessage) {
        LogUtil.e(TAG, "Peerconnection error: " + errorMessage);
        // Only the first error of a session reaches onPeerConnectionError; later ones are only
        // logged.
        if (!isError) {
            isError = true;
            if (events != null) {
                events.onPeerConnectionError(errorMessage);
            }
        }
    }

    /**
     * Observes one peer connection. Its callbacks may come from any thread, so each is queued on
     * the executor and dropped there once the connection is closed, replaced or failed.
     */
    private class ConnectionObserver implements PeerConnection.Observer, SdpObserver {

        /**
         * Three checks: this is still the installed observer, the connection has not been closed,
         * and no error has latched; if any check fails, the callback is dropped.
         */
        private boolean isCurrent() {
            return observer == this && peerConnection != null && !isError;
        }

        /**
         * Queues instead of running inline because WebRTC may call from its own threads and the
         * fields belong to the executor thread; isCurrent is checked when the task runs, not when
         * it is queued.
         */
        private void post(final Runnable task) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (isCurrent()) {
                        task.run();
                    }
                }
            });
        }

        @Override
        public void onIceGatheringChange(final PeerConnection.IceGatheringState newState) {
            LogUtil.d(TAG, "IceGatheringState: " + newState);
            // Only COMPLETE is forwarded; every other gathering state is just logged.
            if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        events.didRTCICEGatheringComplete();
                    }
                });
            }
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            post(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "Set local SDP from " + sdp.type.canonicalForm());
                    // Stored so that onSetSuccess can pass this same SDP to onLocalDescription.
                    localSdp = sdp;
                    // This observer also serves as the SdpObserver for setting the offer, so its
                    // onSetSuccess or onSetFailure follows.
                    peerConnection.setLocalDescription(ConnectionObserver.this, sdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            post(new Runnable() {
                @Override
                public void run() {
                    // Offering side: before the answer arrives, only the local offer can have
                    // been set.
                    if (peerConnection.getRemoteDescription() == null) {
                        LogUtil.d(TAG, "Local SDP set succesfully");
                        // Listeners get the offer only after setLocalDescription has succeeded
                        // with it.
                        events.onLocalDescription(localSdp);
                    } else {
                        // Setting the answer raises no event; it is only logged.
                        LogUtil.d(TAG, "Remote SDP set succesfully");
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e(TAG, "createSDP error: " + error);
                    // The latch makes isCurrent drop every later callback of this connection, and
                    // it blocks createOffer and setRemoteDescription until a new factory session
                    // starts.
                    isError = true;
                    events.onCreateSessionFailure(error);
                }
            });
        }

        @Override
        public void onSetFailure(final String error) {
            post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e(TAG, "setSDP error: " + error);
                    // Same latch as onCreateFailure; a failure to set the local offer and a
                    // failure to set the remote answer both land here.
                    isError = true;
                    events.onSetSessionFailure(error);
                }
            });
        }
    }
}
