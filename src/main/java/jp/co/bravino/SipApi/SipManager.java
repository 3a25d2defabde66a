package jp.co.bravino.SipApi;

import jp.co.bravino.SipService.Callback;
import jp.co.bravino.SipService.RtpCtrler;
import jp.co.bravino.Util.LogUtil;

/**
 SipManagerクラス
 */
public class SipManager {
    
    /** シングルトンのためのインスタンス */
    private static SipManager instance = null;
    
    /**
     * Set only once, in the constructor, from the native getInstance result; it is not refreshed
     * later.
     */
    private boolean connected = false; // 接続状態

    // ログ出力用のタグ名
    private static final String TAG_NAME = "SipManager";
    
    /**
     <pre>
     シングルトンのためのプライベートコンストラクタ
     @param host Sipサーバのホスト名
     @param port Sipサーバのポート番号
     @param timeout Sipサーバとの通信タイムアウト
     </pre>
     */
    private SipManager(final String host, final int port, final int timeout) {
        // コンストラクタ
        // Sipサーバーのホスト名、ポート番号を設定する。
        if (getInstance(host, port, timeout, "", "") < 0) {
            // 接続失敗。
            connected = false;
        } else {
            // 接続成功。
            connected = true;
        }
    }
    
    /**
     <pre>
     SipManagerのインスタンスを取得する
     @param host Sipサーバのホスト名
     @param port Sipサーバのポート番号
     @param timeout Sipサーバとの通信タイムアウト
     @return シングルトンなインスタンス
     </pre>
     */
    private native int getInstance(
                                   final String host,
                                   final int    port,
                                   final int    timeout,
                                   final String filterClientKey,
                                   final String filterServerKey);
    /**
     * The parameters are used only on the first call; later calls return the existing instance
     * whatever host, port and timeout are passed.
     */
    public static synchronized SipManager sharedManager(final String host,  final int port, final int timeout) {
        if (instance == null) {
            instance = new SipManager(host, port, timeout);
        }
        return instance;
    }
    
    /**
     <pre>
     SipManagerのインスタンスを削除する
     </pre>
     */
    private native void delete();
    /**
     * onFinalizeDone is always raised, even if no instance existed, so listeners can rely on
     * getting the notification.
     */
    public static synchronized void finalizeManager() {
        LogUtil.i(TAG_NAME, "deleteInstance>>");

        // 保持している情報を消す。
        // インスタンスを終了する。
        if (instance != null) {
            instance.delete();
            // Cleared so that the next sharedManager call builds and connects a new instance.
            instance = null;
        }
        
        Callback.onFinalizeDone();
        
        LogUtil.i(TAG_NAME, "deleteInstance<<");
    }
    
    static {
        // Runs when the class loads, so the native methods can be bound before any instance calls
        // them.
        System.loadLibrary("a9sip");
    }
    
    /**
     <pre>
     RTPを停止させる
     </pre>
     */
    public static void finalizeRtp() {
        RtpCtrler.getInstance().stop();
    }
    
    /**
     <pre>
     RTPが通信中か
     @return true:通信中 false:通信中ではない
     </pre>
     */
    public static boolean isRtpTalking() {
        // getRunning reports 1 or 0, and only 1 counts as talking.
        return RtpCtrler.getInstance().getRunning() != 0 ? true : false;
    }
    
    /**
     <pre>
     RTPのタイム処理を実行する
     </pre>
     */
    public static double getRtpTime() {
        // Milliseconds since the last RTP packet arrived; 0 when RTP is not running.
        return RtpCtrler.getInstance().rtpTime();
    }
    
    public void setSoundVanish(boolean vanish) {
        RtpCtrler rtpCtrler = RtpCtrler.getInstance();
        if (rtpCtrler != null) {
            rtpCtrler.setSoundVanish(vanish);
        }
    }
    
    public boolean isPauseAudio() {
        RtpCtrler rtpCtrler = RtpCtrler.getInstance();
        if (rtpCtrler != null) {
            return rtpCtrler.isPauseAudio();
        }
        return false;
    }
    
    public void pauseAudio() {
        RtpCtrler rtpCtrler = RtpCtrler.getInstance();
        if (rtpCtrler != null) {
            rtpCtrler.pauseAudio();
        }
    }

    public void restartAudio() {
        RtpCtrler rtpCtrler = RtpCtrler.getInstance();
        if (rtpCtrler != null) {
            rtpCtrler.restartAudio();
        }
    }
    
    public void setAudioPlayerVolume(int percent) {
        RtpCtrler rtpCtrler = RtpCtrler.getInstance();
        if (rtpCtrler != null) {
            rtpCtrler.setAudioPlayerVolume(percent);
        }
    }
    
    /**
     DTMFの鳴動時間を設定する
     @param ringingTime 鳴動時間
     @return 設定された鳴動時間
     */
    public int setDtmfRingingTime(int ringingTime){
        RtpCtrler rtpCtrler = RtpCtrler.getInstance();
        if (rtpCtrler != null) {
            return rtpCtrler.setDtmfRingingTime(ringingTime);
        }
        return 0;
    }
    
    /**
     <pre>
     Dtmfを送信する
     @param key 送信するDTMF値
     @param mode 送信するモード
     </pre>
     */
    public void sendDtmf(final String key, final byte mode) {
        LogUtil.i(TAG_NAME, "key=" + key + ":mode=" + mode);

        RtpCtrler rtpCtrler = RtpCtrler.getInstance();
        if (rtpCtrler != null) {
            rtpCtrler.sendDtmf(key, mode);
        }
    }
    
    public void resetDelay() {
        RtpCtrler rtpCtrler = RtpCtrler.getInstance();
        if (rtpCtrler != null) {
            rtpCtrler.resetDelay();
        }
    }
    
    /**
     <pre>
     コーデック書式を設定する
     @param codecType コーデック形式
     </pre>
     */
    public native void setCodecType(final int codecType);
    
    /**
     <pre>
     通信者のIDを設定する
     @param username 通信者のID
     </pre>
     */
    public native void setUsername(final String username);

    /**
     <pre>
     通信者のパスワードを設定する
     @param password 通信者のパスワード
     </pre>
     */
    public native void setPassword(final String password);
    
    /**
     <pre>
     Sipサーバの接続有無を返す
     @return 接続状態 True:接続あり False:接続なし
     </pre>
     */
    public boolean isConnected() {
        // Reads the shared instance rather than this object, so a finalized manager reports false.
        if (instance == null) {
            return false;
        } else {
            return instance.connected;
        }
    }
    
    /**
     <pre>
     Sip状態を取得する
     @return Sip状態
     </pre>
     */
    public native int getState();
    
    /**
     <pre>
     Sipサーバにユーザーを登録する
     </pre>
     */
    public native void register();
    
    /**
     <pre>
     Expires時間を返す
     @return 登録有効期限
     </pre>
     */
    public native int getExpires();

    /**
     <pre>
     登録情報を解除する
     </pre>
     */
    public native void unregister();

    /**
     <pre>
     音声通信を実施する対象ユーザーへの音声通信を開始する
     @param destination 発信先のID
     </pre>
     */
    public native void invite(final String destination);

    /**
     <pre>
     音声通信を拒否する
     </pre>
     */
    public native void declineCall();
    
    /**
     <pre>
     リインバイト
     </pre>
     */
    public native void reinvite();
    
    /**
     <pre>
     着信した電話に応答する
     </pre>
     */
    public native void answerCall();

    /**
     <pre>
     発呼した電話をキャンセルする
     </pre>
     */
    public native void cancelCall();

    /**
     <pre>
     音声通信を終了する
     </pre>
     */
    public native void endCall();
}
