/*
 * Default delegate that Callback holds before setDelegate and after unsetDelegate. Every method
 * ignores its arguments and writes the same info line through log. As a result, events such as an
 * incoming call get no answer or decline from the Java side while it is installed.
 */
package jp.co.bravino.SipService;

import jp.co.bravino.Util.LogUtil;

/**
 CallbackDelegateNullクラス
 */
public class CallbackDelegateNull implements CallbackDelegate {
    /**
     * Every method logs under the fixed tag "CallbackDelegate" with the same text, so the log does
     * not show which event arrived. The preceding Callback log line does show the event.
     */
    private void log() {
        LogUtil.i("CallbackDelegate", "CallbackDelegate is null");
    }
    
    public void callStateChanged(final int state) {
        log();
    }

    public void finalizeDone() {
        log();
    }
    
    public void incomingCall(final String fromUsername) {
        log();
    }
    
    public void registrationDone() {
        log();
    }
    
    public void registrationFailed() {
        log();
    }
    
    public void registrationTimeout() {
        log();
    }
    
    public void unRegistrationDone() {
        log();
    }
    
    public void unRegistrationFailed() {
        log();
    }
    
    public void audioCallStateEstablished() {
        log();
    }
    
    public void audioCallCanceled(final String reason) {
        log();
    }
    
    public void audioCallEnded() {
        log();
    }
    
    public void callEnded() {
        log();
    }

    public void inviteServerError() {
        log();
    }
    
    // 受信SIPメッセージのデータ書出完了通知。
    public void recvSipMsgEnded() {
        log();
    }
    
    // Optionsを受信する。
    public void recvOptions() {
        log();
    }
}
