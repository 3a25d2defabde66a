/*
 * Relays events from the native SIP side to one replaceable CallbackDelegate. Each on* method
 * writes a log line and forwards to the current delegate. A logging-only default delegate is held
 * until setDelegate is called and again after unsetDelegate, so those notifications are only
 * logged. onIncomingCall normalizes the caller string before forwarding.
 * SipManager.finalizeManager calls onFinalizeDone after deleting the native instance.
 */
package jp.co.bravino.SipService;

import jp.co.bravino.Util.LogUtil;

/**
 Callbackクラス
 */
public class Callback {
    // ログ出力用のタグ名
    private static final String TAG_NAME = "Callback";
    
    /**
     * One shared logging delegate, created once and reused by every unsetDelegate call.
     */
    private static CallbackDelegateNull nullDelegate = new CallbackDelegateNull();
    /**
     * Starts at the logging delegate, so native events that arrive before setDelegate only produce
     * log lines.
     */
    private static CallbackDelegate delegate = nullDelegate;
    
    /**
     <p>
     コールバック用デリゲート設定
     @param delegate コールバックデリゲート
     </p>
     */
    public static void setDelegate(final CallbackDelegate delegate) {
        // Only one delegate is held at a time, so a later call replaces the earlier one.
        Callback.delegate = delegate;
    }
    
    /**
     <p>
     コールバック用デリゲート解除
     </p>
     */
    public static void unsetDelegate() {
        // Restores the logging delegate rather than clearing the field, so the forwarding calls
        // below still have an object to call.
        Callback.delegate = nullDelegate;
    }
    
    //
    // ネイティブ側から呼び出される関数
    //
    
    /**
     <pre>
     コールステータス状態が変更されたことを通知する
     @param state 状態
     </pre>
     */
    public static void onCallStateChanged(final int state) {
        LogUtil.i(TAG_NAME, "onCallStateChanged");

        delegate.callStateChanged(state);
    }
    
    /**
     <pre>
     終端通知
     </pre>
     */
    public static void onFinalizeDone() {
        LogUtil.i(TAG_NAME, "onFinalizeDone");
        
        // Reached at the end of SipManager.finalizeManager, after the native instance has been
        // deleted and the field cleared.
        delegate.finalizeDone();
    }
    
    /**
     <pre>
     着信通知
     @param fromUsername 発信元
     </pre>
     */
    public static void onIncomingCall(final String fromUsername) {
        LogUtil.i(TAG_NAME, "incomingCall username " + fromUsername);
        // A null caller becomes "", so the delegate always receives a non-null string.
        String str = "";
        if (fromUsername != null) {
            str = fromUsername;
        }
        
        // Everything after the first "sip:" is kept, including any trailing text. "sip:1001@host"
        // becomes "1001@host", and "Bob <sip:1001@host>" becomes "1001@host>". A string without
        // the prefix is passed on unchanged.
        int index = str.indexOf("sip:");
        if (index != -1) {
            // 発信元の更新。
            str = str.substring(index + "sip:".length());
        }
        
        LogUtil.i(TAG_NAME, "incomingCall fromUsername " + str);

        delegate.incomingCall(str);
    }
    
    /**
     <pre>
     Sipサーバ登録完了通知
     </pre>
     */
    public static void onRegistrationDone() {
        LogUtil.i(TAG_NAME, "onRegistrationDone");
        
        delegate.registrationDone();
    }
    
    /**
     <pre>
     Sipサーバ登録失敗通知
     </pre>
     */
    public static void onRegistrationFailed() {
        LogUtil.i(TAG_NAME, "onRegistrationFailed");
        
        delegate.registrationFailed();
    }
    
    /**
     <pre>
     Sipサーバ登録タイムアウト通知
     </pre>
     */
    public static void onRegistrationTimeout() {
        LogUtil.i(TAG_NAME, "onRegistrationTimeout");
        
        delegate.registrationTimeout();
    }
    
    /**
     <pre>
     Sipサーバ登録解除完了通知
     </pre>
     */
    public static void onUnregistrationDone() {
        LogUtil.i(TAG_NAME, "onUnregistrationDone");

        delegate.unRegistrationDone();
    }
    
    /**
     <pre>
     Sipサーバ登録解除失敗通知
     </pre>
     */
    public static void onUnregistrationFailed() {
        LogUtil.i(TAG_NAME, "onUnregistrationFailed");

        delegate.unRegistrationFailed();
    }
    
    /**
     <pre>
     音声通信確立通知
     </pre>
     */
    public static void onAudioCallEstablished() {
        LogUtil.i(TAG_NAME, "onAudioCallEstablished");
        
        delegate.audioCallStateEstablished();
    }
    
    /**
     <pre>
     音声通信中断・拒否通知
     @param reason 理由
     </pre>
     */
    public static void onAudioCallCanceled(final String reason) {
        LogUtil.i(TAG_NAME, "onAudioCallCanceled:" + reason);
        
        // The reason is forwarded exactly as received; if it is null, the log line shows "null".
        delegate.audioCallCanceled(reason);
    }
    
    /**
     <pre>
     音声通信終了通知
     </pre>
     */
    public static void onAudioCallEnded() {
        LogUtil.i(TAG_NAME, "onAudioCallEnded");
        
        delegate.audioCallEnded();
    }

    /**
     <pre>
     セッション終了通知
     </pre>
     */
    public static void onCallEnded() {
        LogUtil.i(TAG_NAME, "onCallEnded");

        delegate.callEnded();
    }
    
    /**
     <pre>
     SIPサーバーエラー通知
     </pre>
     */
    public static void onInviteServerError() {
        LogUtil.i(TAG_NAME, "onInviteServerError");
        
        delegate.inviteServerError();
    }
    
    // 受信SIPメッセージのデータ書出完了通知。
    public static void onRecvSipMsgEnded() {
        LogUtil.i(TAG_NAME, "onRecvSipMsgEnded");
        
        delegate.recvSipMsgEnded();
    }
    
    /**
     <pre>
     ネットワーク種別取得
     @return ネットワーク種別
     </pre>
     */
    public static int getNetworkType() {
        LogUtil.i(TAG_NAME, "getNetworkType");
        
        // Always answers 2, whatever network the device is actually on; the only other effect is
        // the log line.
        return 2;
    }
    
    // Optionsを受信する。
    public static void onRecvOptions() {
        LogUtil.i(TAG_NAME, "onRecvOptions");
        delegate.recvOptions();
    }
}
