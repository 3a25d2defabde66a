/*
 * Holds app-wide constants: server URLs, default SIP connection settings, timing values, storage
 * key names for saved settings and viewing info, default values for that info, and the corner type
 * codes it may carry.
 */
package jp.garvafen.applabo.sipapptest;

public class AppConst {
    /**
     * HTTPS endpoints of the SIP server API for sending DTMF, hanging up and pinging.
     */
    public static final String URL_SIP_SERVER_SEND_DTMF = "https://sip.provider.example/sipapi/sip_dtmf.php";
    public static final String URL_SIP_SERVER_HANGUP = "https://sip.provider.example/sipapi/sip_hangup.php";
    public static final String URL_SIP_SERVER_SEND_PING = "https://sip.provider.example/sipapi/sip_ping.php";


    /**
     * Same value as BuildConfig.APPLICATION_ID.
     */
    public static final String PACKAGE_NAME = "jp.garvafen.applabo.sipapptest";

    /**
     * Default SIP server host and port; 5060 is the standard SIP port, and the web SIP port below
     * uses the same value.
     */
    public static final String APP_DUMMY_SIP_SERV_ADDR = "sip.provider.example";
    public static final int APP_DUMMY_SIP_SERV_PORT = 5060;
    public static final int APP_WEB_SIP_SERV_PORT = 5060;
    /**
     * The default connection uses TCP rather than UDP.
     */
    public static final boolean APP_DUMMY_SIP_USE_TCP = true;
    public static final String APP_DUMMY_SIP_PASS = "YOUR_SIP_PASSWORD";

    public static final int DELAY_SEC_TRAN_NEXT_VIEW = 1;
    public static final boolean SIPSERVICE_DISCONNECT_ON_SIPMSGENDED = false;
    public static final int SIPSERVICE_RTP_TIMEOUT = 30;
    public static final boolean SIPSERVICE_PAUSE_ON_CALLSTATERINGING = true;

    public static final boolean USE_SWIPE = false;

    /**
     * Unlike MGI_CTI_CODE_TYPE_01, the 21 and I2 codes are not final, so any code can reassign
     * them at runtime.
     */
    public static String MGI_CTI_CODE_TYPE_21 = "21";
    public static final String MGI_CTI_CODE_TYPE_01 = "1";
    public static String MGI_CTI_CODE_TYPE_I2 = "I2";

    public static final String URL_PRIVACY_POLICY = "https://sipphone.helpdesk.example/index.html";

    /**
     * MAX_TRAN_TIME and MIN_TRAN_TIME form a pair of bounds, 23 and 0.
     */
    public static final int MAX_TRAN_TIME = 23;
    public static final int MIN_TRAN_TIME = 0;

    /////////////////////////////////////////////////////////////////////////////////////
    // SettingsApp　UserDefaultsキー
    ////////////////////////////////////////////////////////////////////////////
    public static final String KEY_OF_USERDEFAULTS_USER_SERV_ADDR = "userServAddr";
    /**
     * These strings are the stored key names; renaming one means values saved under the old name
     * are no longer found.
     */
    public static final String KEY_OF_USERDEFAULTS_USER_SERV_PORT = "userServPort";
    public static final String KEY_OF_USERDEFAULTS_USER_USERNAME = "userUsername";
    public static final String KEY_OF_USERDEFAULTS_USER_PASS = "userPass";
    public static final String KEY_OF_USERDEFAULTS_USER_DTMF_TYPE = "userDtmfType";
    public static final String KEY_OF_USERDEFAULTS_USER_USE_TCP = "userUseTCP";
    public static final String KEY_OF_USERDEFAULTS_USER_CODEC_TYPE = "userCodecType";
    public static final String KEY_OF_USERDEFAULTS_USER_USE_ORIGINAL_SERVER = "userUseOriginalServer";
    public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_AUDIO_VOLUME = "settingsInfoAudioVolume";
    public static final String KEY_OF_USERDEFAULTS_SETTINGS_INFO_USE_SPEAKER = "settingsInfoUseSpeaker";
    // ビデオ通話で要求するパーミッション
    public static final String[] REQUEST_PERMISSIONS_LIST_FOR_VIDEO_TALK = new String[]{
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_PHONE_STATE,
    };
    //////////////////////////////////////////////////////////////////////
    // 着信化企業向けアプリ URLスキーム情報
    //////////////////////////////////////////////////////////////////////
    public static final String KEY_OF_USERDEFAULTS_VIEWING_INFO_EXTEN = "viewingInfoExten";
    /**
     * Key names for the viewing info: extension, CTI code, next URL, DTMF send count, maximum and
     * played counts, end display time and corner type.
     */
    public static final String KEY_OF_USERDEFAULTS_VIEWING_INFO_CTI_CODE = "viewingInfoCtiCode";
    public static final String KEY_OF_USERDEFAULTS_VIEWING_INFO_NEXT_URL = "viewingInfoNextUrl";
    public static final String KEY_OF_USERDEFAULTS_VIEWING_INFO_SEND_DTMF_CNT = "viewingInfoSendDtmfCnt";
    public static final String KEY_OF_USERDEFAULTS_VIEWING_INFO_MAX_PLAY_CNT = "viewingInfoMaxPlayCnt";
    public static final String KEY_OF_USERDEFAULTS_VIEWING_INFO_PLAYED_CNT = "viewingInfoPlayedCnt";
    public static final String KEY_OF_USERDEFAULTS_VIEWING_INFO_END_SHOW_TIME = "viewingInfoEndShowTime";
    public static final String KEY_OF_USERDEFAULTS_VIEWING_INFO_CORNER_TYPE = "viewingInfoCornerType";
    // 旧仕様サーバーアドレス取得判別フラグ
    public static final String KEY_OF_USERDEFAULTS_VIEWING_INFO_IS_OLD_VER = "viewingInfoIsOldVer";

    /**
     * Each default comes as a _STR and an _INT pair that must stay equal (-1, 5 and 3); the string
     * form serves values that are stored or read as text.
     */
    public static final String URL_INFO_PLAY_CNT_DEFAULT_STR = "-1";
    public static final int URL_INFO_PLAY_CNT_DEFAULT_INT = -1;
    public static final String URL_INFO_END_SHOW_TIME_DEFAULT_STR = "5";
    public static final int URL_INFO_END_SHOW_TIME_DEFAULT_INT = 5;// 5秒
    public static final String URL_INFO_SEND_DTMF_CNT_DEFAULT_STR = "3";
    public static final int URL_INFO_SEND_DTMF_CNT_DEFAULT_INT = 3;

    /**
     * Corner type codes are compared as exact strings; several o- prefixed codes sit beside a code
     * of the same name without the prefix, such as o-ts and ts.
     */
    public static final String URL_INFO_CORNER_TYPE_PF_MEI = "pf-mei";
    public static final String URL_INFO_CORNER_TYPE_PF_SEP = "pf-sep";
    public static final String URL_INFO_CORNER_TYPE_PF_DEN = "pf-den";
    public static final String URL_INFO_CORNER_TYPE_PF_TS = "pf-ts";
    public static final String URL_INFO_CORNER_TYPE_WT = "wt";
    public static final String URL_INFO_CORNER_TYPE_TS = "ts";
    public static final String URL_INFO_CORNER_TYPE_MB = "mb";
    public static final String URL_INFO_CORNER_TYPE_OLD_PF_TS = "o-pf-ts";
    public static final String URL_INFO_CORNER_TYPE_OLD_WT = "o-wt";
    public static final String URL_INFO_CORNER_TYPE_OLD_TS = "o-ts";
    public static final String URL_INFO_CORNER_TYPE_OLD_RPF = "o-rpf";
    public static final String URL_INFO_CORNER_TYPE_RPF = "rpf";
}
