/*
 * Gathers the enums and constant values that the live chat API shares. These are a message type,
 * three state sets (for calls and for the DSTR and VIEW sides), the message method names, and
 * integer codec and string key constants. LiveChatManager passes MSG_TYPE into its message
 * controller and returns the three state enums from its getters.
 */
package jp.co.bravino.LiveChatApi;

/**
 * Declared abstract so it is not instantiated directly; every member is static or a nested enum.
 */
public abstract class LiveChatConst {

    public enum MSG_TYPE {
        TYPE_DSTR,
        TYPE_VIEW,
        TYPE_NULL,
    }

    public enum MSG_CALL_STATE {
        STATE_NULL,
        STATE_REGISTER,
        STATE_IDLE,
        STATE_WAIT_BUSY,
        STATE_BUSY,
        STATE_WAIT_DISC,
        STATE_UNREGISTER
    }

    public enum MSG_DSTR_STATE {
        STATE_IDLE,
        STATE_WAIT_DSTR,
        STATE_DSTR,
    }

    public enum MSG_VIEW_STATE {
        STATE_IDLE,
        STATE_WAIT_VIEW,
        STATE_VIEW,
    }

    /**
     * Most requests come as a plain, _OK and _FAILED triple; NOT_REGIST, BUSY, QUALIFY with
     * QUALIFY_OK, and the ORDER_RE_ values stand without a full triple.
     */
    public enum MSG_METHOD_TYPE {
        REGIST,
        REGIST_OK,
        REGIST_FAILED,
        NOT_REGIST,
        CALL,
        CALL_OK,
        CALL_FAILED,
        ACCEPT,
        ACCEPT_OK,
        ACCEPT_FAILED,
        BYE,
        BYE_OK,
        BYE_FAILED,
        CANCEL,
        CANCEL_OK,
        CANCEL_FAILED,
        BUSY,
        DISTRIBUTIONSTART,
        DISTRIBUTIONSTART_OK,
        DISTRIBUTIONSTART_FAILED,
        DISTRIBUTIONSTOP,
        DISTRIBUTIONSTOP_OK,
        DISTRIBUTIONSTOP_FAILED,
        LISTENSTART,
        LISTENSTART_OK,
        LISTENSTART_FAILED,
        LISTENSTOP,
        LISTENSTOP_OK,
        LISTENSTOP_FAILED,
        LIVETALK_CALL,
        LIVETALK_CALL_OK,
        LIVETALK_CALL_FAILED,
        LIVETALK_ACCEPT,
        LIVETALK_ACCEPT_OK,
        LIVETALK_ACCEPT_FAILED,
        QUALIFY,
        QUALIFY_OK,
        ORDER_RE_DISTRIBUTION,
        RE_DISTRIBUTION,
        RE_DISTRIBUTION_OK,
        RE_DISTRIBUTION_FAILED,
        ORDER_RE_LISTEN,
        RE_LISTEN,
        RE_LISTEN_OK,
        RE_LISTEN_FAILED,
        OTHER_FAILED,
    }

    /**
     * Live Chat Parameter for LiveChatService
     */
    public static final int UP_VIDEO_CODEC_TYPE   = 1002;
    public static final int DOWN_VIDEO_CODEC_TYPE = 1001;

    /**
     * CodecType
     */
    public static final int LIVECHAT_VIDEO_CODEC_TYPE = 1;
    /**
     * MIN to MAX span 0 to 4; WIFI is 5, one past MAX, so a range check against MIN and MAX leaves
     * it out.
     */
    public static final int VIDEO_CODEC_TYPE_MIN = 0;
    public static final int VIDEO_CODEC_TYPE_LOW = 1;
    public static final int VIDEO_CODEC_TYPE_MID = 2;
    public static final int VIDEO_CODEC_TYPE_HIGH = 3;
    public static final int VIDEO_CODEC_TYPE_MAX = 4;
    public static final int VIDEO_CODEC_TYPE_WIFI = 5;

    public static final int AUDIO_CODEC_TYPE_LPCM = 1;
    public static final int AUDIO_CODEC_TYPE_G711U = 2; // G711u
    public static final int AUDIO_CODEC_TYPE_SPEEX = 3; // speex

    /**
     * Bound to the G711U constant, so its value is 2; as a compile-time constant it is copied into
     * code that reads it, and that code must be rebuilt if this changes.
     */
    public static final int LIVECHAT_AUDIO_CODEC_TYPE = AUDIO_CODEC_TYPE_G711U;

    /**
     * Live Chat Parameter for Talking Info
     */
    public static final String LIVECHAT_TALKINFO_KEY_MAXTALK = "maxtalk";
    public static final String LIVECHAT_TALKINFO_KEY_LIMITSEC = "limitsec";
    public static final String LIVECHAT_TALKINFO_KEY_FROM = "from";
}
