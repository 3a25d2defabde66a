/*
 * Receives the SIP events that Callback forwards, one method per Callback notification. An
 * implementation is installed with Callback.setDelegate. Until then, CallbackDelegateNull receives
 * the events.
 */
package jp.co.bravino.SipService;

/**
 CallbackDelegateクラス
 */
public interface CallbackDelegate {
    public abstract void callStateChanged(final int state);
    
    public abstract void finalizeDone();

    /**
     * Callback passes the caller with the text up to and including "sip:" removed. The string is
     * never null, but it may be "".
     */
    public abstract void incomingCall(final String fromUsername);
    
    public abstract void registrationDone();

    public abstract void registrationFailed();
    
    public abstract void registrationTimeout();
    
    public abstract void unRegistrationDone();
    
    public abstract void unRegistrationFailed();
    
    public abstract void audioCallStateEstablished();
    
    /**
     * The reason is passed through unchanged from the native side.
     */
    public abstract void audioCallCanceled(final String reason);
    
    public abstract void audioCallEnded();
    
    public abstract void callEnded();
    
    public abstract void inviteServerError();
    
    // 受信SIPメッセージのデータ書出完了通知。
    public abstract void recvSipMsgEnded();
    
    // Optionsを受信する。
    public abstract void recvOptions();
}
