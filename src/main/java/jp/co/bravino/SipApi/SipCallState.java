package jp.co.bravino.SipApi;

/**
 SipApi状態クラス
 */
public class SipCallState {
    /** NULL */
    public static final int NULL = 0;
    
    /** 登録状態 */
    public static final int REGISTER = 1;
    
    /** アイドリング状態 */
    public static final int IDLE = 2;
    
    /** 通信開始待ち状態 */
    public static final int WAIT_BUSY = 3;
    
    /** 通信中状態 */
    public static final int BUSY = 4;
    
    /** 切断待ち状態 */
    public static final int WAIT_DISC = 5;
    
    /** Unregister状態 */
    public static final int UNREGISTER = 6;
}
