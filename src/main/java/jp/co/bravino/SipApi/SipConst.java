/*
 * Named values shared by the SIP and RTP code: codec selectors, RTP payload type bytes, DTMF send
 * modes, RTP sizes and the notification names. RtpCtrler.prepare maps the payload bytes to a
 * codec, and RtpCtrler.sendDtmf compares its mode argument with the DTMF mode values.
 */
package jp.co.bravino.SipApi;

/**
 SipConstクラス
 */
public abstract class SipConst {
    // コーデック形式。
    public static final int CODEC_TYPE_UNCMP = 0;
    public static final int CODEC_TYPE_LPCM = 1;
    public static final int CODEC_TYPE_G711U = 2;
    public static final int CODEC_TYPE_SPEEX = 3;
    
    // Payload。
    public static final byte PAYLOAD_TYPE_LPCM = 10;
    /**
     * RtpCtrler.prepare switches on the three payload values. Any other type, including the DTMF
     * payload 101, keeps its G711U default.
     */
    public static final byte PAYLOAD_TYPE_G711U = 0;
    public static final byte PAYLOAD_TYPE_SPEEX = 110;
    public static final byte PAYLOAD_TYPE_DTMF = 101;
    
    /**
     * RtpCtrler.sendDtmf sends a single event packet for 1 and synthesized tone frames for 2. For
     * any other mode it logs an error and sends nothing.
     */
    public static final byte DTMF_MODE_RFC2833 = 1;
    public static final byte DTMF_MODE_INBAND = 2;
    
    public static final byte RTP_HEADER_LEN = 12;
    
    /**
     * Used as both the send and the receive buffer size of the RTP socket. A 12-byte RTP header
     * plus the 320-byte encode buffer (160 samples × 2) is 332 bytes, which fits within 340.
     */
    public static final int RTP_BUF_SIZE = 340;
    
    // 通知タイプ。
    // 登録完了通知。
    public static final String REGISTRATION_DONE = "REGISTRATION_DONE";
    
    // 登録失敗通知。
    public static final String REGISTRATION_FAILED = "REGISTRATION_FAILED";
    
    // 登録タイムアウト通知。
    public static final String REGISTRATION_TIMEOUT = "REGISTRATION_TIMEOUT";
    
    // 登録解除完了通知。
    public static final String UNREGISTRATION_DONE = "UNREGISTRATION_DONE";
    
    // 登録解除失敗通知。
    public static final String UNREGISTRATION_FAILED = "UNREGISTRATION_FAILED";
    
    // 着信通知。
    public static final String INCOMING_CALL = "INCOMING_CALL";
    
    // 音声通信確立通知。
    public static final String AUDIO_CALL_ESTABLISHED = "AUDIO_CALL_ESTABLISHED";
    
    // 音声通信中断・拒否通知。
    public static final String AUDIO_CALL_CANCELED = "AUDIO_CALL_CANCELED";
    
    // 音声通信終了通知。
    public static final String AUDIO_CALL_ENDED = "AUDIO_CALL_ENDED";
    
    // セッション切断通知。
    public static final String CALL_ENDED = "CALL_ENDED";
    
    // SIPサーバーエラー通知。
    public static final String INVITE_SERVER_ERROR = "INVITE_SERVER_ERROR";
    
    // 受信SIPメッセージのデータ書出完了通知。
    public static final String RECV_SIP_MSG_ENDED = "RECV_SIP_MSG_ENDED";
    
    // Options受信通知。
    public static final String RECV_OPTIONS = "RECV_OPTIONS";
    
    // 終端化完了通知。
    public static final String FINALIZE_DONE = "FINALIZE_DONE";
    
    // コールステータス状態が変更されたことを通知する。
    public static final String CALL_STATE_CHANGED = "CALL_STATE_CHANGED";
    
}
