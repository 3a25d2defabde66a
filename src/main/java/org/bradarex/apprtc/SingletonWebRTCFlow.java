/*
 * A process-wide call controller that joins a media handler to a SIP signalling handler. After
 * setContext, webrtc_onCreate starts the audio manager, creates both handlers and opens
 * signalling. Handler callbacks then drive the call: a start code creates the peer connection, a
 * received offer is answered, and the local SDP is sent once both the session description and ICE
 * gathering are done. endTalkWithEndCode ends each call at most once: it disconnects and drops the
 * media handler, notifies the Events delegate and clears isTalking so that a new call can start.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.widget.Toast;

import jp.co.bravino.Util.LogUtil;

import org.bradarex.apprtc.WebRTCConfig.ESWebRTCEndCode;
import org.json.JSONObject;

public class SingletonWebRTCFlow implements WebRTCMessageHandler.WebRTCMessageHandlerDelegate,WebRTCMediaHandler.WebRTCMediaHandlerDelegate {
    /**
     * Created lazily by sharedInstance and kept for the life of the process.
     */
    private static SingletonWebRTCFlow instance = null;
    private static final String TAG_NAME = "SingletonWebRTCFlow";
    protected Events events;

    /**
     * While this is true, webrtc_onCreate refuses to start another call; only endTalkWithEndCode
     * clears it.
     */
    private boolean isTalking = false;
    private static final boolean disconnectOnSipScoketClosed = false;

    private Context context;

    protected WebRTCMediaHandler.WebRTCMediaParameter mediaParameter;
    protected SipMessageHandler.WebRTCSipMessageParameter messageParameter;


    protected WebRTCMediaHandler mediaHandler;
    protected SipMessageHandler messageHandler;
    private AppRTCAudioManager audioManager;

    /**
     * This flag and the next one are reset for each call. Whichever of the two events arrives
     * second triggers sendMessage.
     */
    private boolean didCreateSessionDescription;
    private boolean didRTCICEGatheringComplete;
    /**
     * Makes ending idempotent: only the first end request in a call does any work.
     */
    private boolean didEndTalk;

    /**
     * Peer connection events.
     */
    public interface Events {

        /**
         * Callback fired once peer connection is closed.
         */
        void onEndCall();
    }


    /**
     * Holds the last toast so that the next one can cancel it.
     */
    private Toast logToast;

    private SingletonWebRTCFlow() {

    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized SingletonWebRTCFlow sharedInstance() {
        if (instance == null) {
            instance = new SingletonWebRTCFlow();
        }
        return instance;
    }

    public void setDelegate(final Events events) {
        this.events = events;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isTalking() {
        return isTalking;
    }

    public WebRTCMediaHandler getMediahandler() {
        return mediaHandler;
    }

    /**
     * Returns true only when the call is not already talking, a context is set and both parameters
     * are non-null. Any other case returns false.
     */
    public boolean webrtc_onCreate(WebRTCMediaHandler.WebRTCMediaParameter mediaParameter, SipMessageHandler.WebRTCSipMessageParameter messageParameter, boolean isSpeakerPhone) {
        synchronized (this) {
            boolean didSuccess = false;

            if (isTalking) {
                // already talking
                LogUtil.w(TAG_NAME, "isTalking");
                didSuccess = false;
            } else if (context == null) {
                LogUtil.w(TAG_NAME, "context is null");
                didSuccess = false;
            } else {

                // Resetting per call stops flags left over from a previous call from triggering an
                // early send.
                didCreateSessionDescription = false;
                didRTCICEGatheringComplete= false;
                isTalking = true;
                // Cleared before the parameter checks so that their endTalkWithEndCode call is not
                // skipped; that call then sets isTalking back to false.
                didEndTalk = false;

                // AppRTCAudioManagerを使用する
                audioManager = AppRTCAudioManager.create(context, isSpeakerPhone, new Runnable() {
                    @Override
                    public void run() {
                        onAudioManagerChangedState();
                    }
                });
                // A null audio manager is tolerated, and the call goes on without one.
                if (audioManager != null) {
                    audioManager.init();
                }

                // A missing parameter ends the call with ESWebRTCInitFailure, which also notifies
                // the delegate.
                if (mediaParameter == null) {
                    LogUtil.e(TAG_NAME, "mediaParameter is nil");
                    endTalkWithEndCode(ESWebRTCEndCode.ESWebRTCInitFailure);
                    didSuccess = false;
                } else if (messageParameter == null) {
                    LogUtil.e(TAG_NAME, "messageParameter is nil");
                    endTalkWithEndCode(ESWebRTCEndCode.ESWebRTCInitFailure);
                    didSuccess = false;
                } else {
                    this.mediaParameter = mediaParameter;
                    this.messageParameter = messageParameter;

                    mediaHandler = new WebRTCMediaHandler(this);
                    mediaHandler.initialize(mediaParameter);

                    messageHandler = new SipMessageHandler(this);
                    messageHandler.open(messageParameter, false);

                    didSuccess = true;
                }
            }

            return didSuccess;
        }
    }

    private void onAudioManagerChangedState() {
        LogUtil.d(TAG_NAME, "");
    }

    /**
     * Signalling and audio are closed before ending. If the call already ended, endTalkWithEndCode
     * returns early, but both closes still run.
     */
    public void webrtc_onDestory() {
        if (messageHandler != null) {
            messageHandler.close();
        }

        if (audioManager != null) {
            audioManager.close();
        }

        endTalkWithEndCode(ESWebRTCEndCode.ESWebRTCEndForNormal);


        if (logToast != null) {
            logToast.cancel();
        }
    }

    public SipMessageHandler.WebRTCSipMessageParameter messageParameter() {
        return messageParameter;
    }

    public AppRTCAudioManager getAudioManager() {
        return audioManager;
    }

    /**
     * Cancelling the previous toast makes new messages replace old ones rather than queue. Any
     * exception is logged and swallowed.
     */
    private void logAndToast(String s) {
        LogUtil.d(TAG_NAME, "");

        try {
            if (logToast != null) {
                logToast.cancel();
            }

            logToast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
            logToast.show();
        } catch (Exception e) {
            LogUtil.d(TAG_NAME, e.toString());
        }
    }



    public void endTalkWithEndCode(ESWebRTCEndCode endCode) {
        endTalkWithEndCode(endCode, null);
    }

    /**
     * Synchronized on the same monitor as webrtc_onCreate, so starting and ending a call cannot
     * interleave.
     */
    private void endTalkWithEndCode(ESWebRTCEndCode endCode, String message) {
        synchronized (this) {
            LogUtil.d(TAG_NAME, "");

            // Later calls return here, so the delegate hears onEndCall once per call even when
            // several callbacks report an end.
            if (didEndTalk) {
                LogUtil.d(TAG_NAME, "didEndTalk = YES");
                return;
            } else {
                LogUtil.d(TAG_NAME, "didEndTalk = NO");
                didEndTalk = true;
            }

            LogUtil.i(TAG_NAME, "endTalkWithEndCode=" + endCode + ",message+" + message);

            if (mediaHandler != null) {
                // mediaHandler is set to null here; a signalling callback that arrives after the
                // call ends finds it null and does nothing.
                mediaHandler.disconnect();
                mediaHandler = null;
            }
            if (events != null) {
                events.onEndCall();
            }
            isTalking = false;
        }
    }

    /**
     * Reads the local SDP from the media handler and sends it through signalling as an offer or as
     * an answer.
     */
    private void sendMessage(boolean isOffer) {
        LogUtil.d(TAG_NAME, "");

        String sdp = mediaHandler.createMySdp();

        if (isOffer) {
            messageHandler.sendOfferMessage(sdp);
        } else {
            messageHandler.sendAnswerMessage(sdp);
        }
    }

    @Override
    public void webRTCMediaHandlerDidDisconnect(ESWebRTCEndCode endCode) {
        LogUtil.i(TAG_NAME, endCode.toString());
        // An ICE disconnect only shows a toast and keeps the call; every other code ends it.
        if (endCode == ESWebRTCEndCode.MediaIceDisconnected) {
            logAndToast("ice disconnected");
        } else {
            endTalkWithEndCode(endCode);
        }
    }

    @Override
    public void webRTCMediaHandlerDidFailToConnect(ESWebRTCEndCode endCode) {
        LogUtil.i(TAG_NAME, endCode.toString());
        endTalkWithEndCode(endCode);
    }

    @Override
    public void webRTCMediaHandlerDidRTCICEGatheringComplete() {
        LogUtil.i(TAG_NAME, "");

        didRTCICEGatheringComplete = true;
        // When gathering completes last, the SDP is always sent as an offer, whatever isOffer the
        // description callback reported.
        if(didCreateSessionDescription) {
            sendMessage(true);
        }
    }

    @Override
    public void webRTCMediaHandlerDidCreateSessionDescription(boolean isOffer) {
        LogUtil.i(TAG_NAME, "isOffer:" + isOffer);

        didCreateSessionDescription = true;
        // When the description arrives last, its own isOffer decides offer or answer. For example,
        // false with gathering already done sends an answer.
        if(didRTCICEGatheringComplete) {
            sendMessage(isOffer);
        }
    }

    @Override
    public void webRTCMediaHandlerDidAddRemoteStream() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void webRTCMessageHandlerDidReceiveStartCode(int startCode) {
        LogUtil.i(TAG_NAME, "");

        // The handler is null before a call starts and after it ends, so late start codes are
        // ignored.
        if (mediaHandler == null) {
            return;
        }
        mediaHandler.createPeerConnection(context, null, null, null);
    }

    @Override
    public void webRTCMessageHandlerDidReceiveStopCode(int stopCode) {
        LogUtil.i(TAG_NAME, "");

        // stopCodeは今のところ無視
        endTalkWithEndCode(ESWebRTCEndCode.ESWebRTCEndForNormal);
    }

    @Override
    public void webRTCMessageHandlerDidReceiveErrorCode(ESWebRTCEndCode endCode, String errorMessage) {
        LogUtil.d(TAG_NAME, endCode.toString());
        LogUtil.d(TAG_NAME, errorMessage);

        // A socket close adds only this log line; the call is still ended below, with the code and
        // message passed on.
        if (endCode == ESWebRTCEndCode.MessageSocketCLose) {
            LogUtil.d(TAG_NAME, "websocket closed but not endTalk");
        }

        endTalkWithEndCode(endCode, errorMessage);
    }

    @Override
    public void webRTCMessageHandlerDidReceiveOffer(String offerDescription) {
        LogUtil.i(TAG_NAME, "");
        LogUtil.d(TAG_NAME, offerDescription);
        if (mediaHandler == null) {
            return;
        }
        // The answer is sent right away through sendMessage(false), without waiting on the
        // description and gathering flags.
        mediaHandler.setRemoteOfferDescription(offerDescription);
        sendMessage(false);
    }

    @Override
    public void webRTCMessageHandlerDidReceiveAnswer(String answerDescription) {
        LogUtil.i(TAG_NAME, "");
        LogUtil.d(TAG_NAME, answerDescription);
        if (mediaHandler == null) {
            return;
        }
        // The remote answer is only applied, and nothing is sent back.
        mediaHandler.setRemoteAnswerDescription(answerDescription);
    }

    @Override
    public void webRTCMessageHandlerDidReceiveOption(JSONObject options) {
        LogUtil.i(TAG_NAME, "");
        // Options are only logged; a null options object would throw here.
        LogUtil.d(TAG_NAME, options.toString());
    }
}
