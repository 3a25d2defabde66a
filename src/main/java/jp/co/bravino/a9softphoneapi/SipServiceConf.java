package jp.co.bravino.a9softphoneapi;

/**
 *  各種SIPサービスの各種設定値
 */
public class SipServiceConf{
    /**
     * Interval and timeout fields are in seconds; maxCntTryRegister is a count.
     */
    protected int sipOptionInterval;//[sec] SipOptionの送信間隔[sec]
    protected int sipRegisterDefaultInterval;//[sec] SIPレジスタのデフォルトの更新間隔
    protected int rtpTimeout;//[sec] RTPパケットのタイムアウト時間
    protected int maxCntTryRegister;//SIPレジスタのトライ回数
    protected int monitorInterval;//[sec] ネットワークの監視間隔
    protected boolean pauseOnCallStateRinging;
    protected boolean disconnectOnSipScoketClosed;
    /**
     * Defaults: option 120 s, register refresh 60 s, RTP timeout 10 s, 5 register tries, monitor 5
     * s, no pause while ringing, disconnect when the SIP socket closes.
     */
    public SipServiceConf(){
        // デフォルト値の設定
        sipOptionInterval = 120;//[sec] SipOptionの送信間隔[sec]
        sipRegisterDefaultInterval = 60;//[sec] SIPレジスタのデフォルトの更新間隔
        rtpTimeout = 10;//[sec] RTPパケットのタイムアウト時間
        maxCntTryRegister = 5;//SIPレジスタのトライ回数
        monitorInterval = 5;//[sec] ネットワークの監視間隔
        pauseOnCallStateRinging = false;
        disconnectOnSipScoketClosed = true;
    }

    /**
     * @param rtpTimeout [sec] RTPパケットのタイムアウト時間
     * @param pauseOnCallStateRinging 呼び出し中に画像配信を停止するか
     */
    public SipServiceConf(int rtpTimeout, boolean pauseOnCallStateRinging){
        // デフォルト値の設定
        sipOptionInterval = 120;//[sec] SipOptionの送信間隔[sec]
        sipRegisterDefaultInterval = 60;//[sec] SIPレジスタのデフォルトの更新間隔
        maxCntTryRegister = 5;//SIPレジスタのトライ回数
        monitorInterval = 5;//[sec] ネットワークの監視間隔
        disconnectOnSipScoketClosed = true;
        this.rtpTimeout = rtpTimeout;
        this.pauseOnCallStateRinging = pauseOnCallStateRinging;
    }

    /**
     * @param rtpTimeout [sec] RTPパケットのタイムアウト時間
     * @param pauseOnCallStateRinging 呼び出し中に画像配信を停止するか
     * @param clearSipSessionAndRestartSession SIPソケットが閉じた時に切断するか
     */
    public SipServiceConf(int rtpTimeout, boolean pauseOnCallStateRinging, boolean clearSipSessionAndRestartSession){
        // デフォルト値の設定
        sipOptionInterval = 120;//[sec] SipOptionの送信間隔[sec]
        sipRegisterDefaultInterval = 60;//[sec] SIPレジスタのデフォルトの更新間隔
        maxCntTryRegister = 5;//SIPレジスタのトライ回数
        monitorInterval = 5;//[sec] ネットワークの監視間隔
        this.rtpTimeout = rtpTimeout;
        this.pauseOnCallStateRinging = pauseOnCallStateRinging;
        this.disconnectOnSipScoketClosed = clearSipSessionAndRestartSession;
    }


    /**
     * 個別に設定値の調整をする場合に使う
     * @param sipOptionInterval [sec] SipOptionの送信間隔[sec]
     * @param sipRegisterDefaultInterval [sec] SIPレジスタのデフォルトの更新間隔
     * @param rtpTimeout [sec] RTPパケットのタイムアウト時間
     * @param maxCntTryRegister SIPレジスタのトライ回数
     * @param monitorInterval [sec] ネットワークの監視間隔
     * @param pauseOnCallStateRinging 呼び出し中に画像配信を停止するか
     */
    public SipServiceConf(int sipOptionInterval, int sipRegisterDefaultInterval, int rtpTimeout, int maxCntTryRegister, int monitorInterval, boolean pauseOnCallStateRinging){

        // This constructor cannot change the disconnect setting; it stays true.
        this.disconnectOnSipScoketClosed = true;

        this.sipOptionInterval = sipOptionInterval;
        this.sipRegisterDefaultInterval = sipRegisterDefaultInterval;
        this.rtpTimeout = rtpTimeout;
        this.maxCntTryRegister = maxCntTryRegister;
        this.monitorInterval = monitorInterval;
        this.pauseOnCallStateRinging = pauseOnCallStateRinging;
    }


}
