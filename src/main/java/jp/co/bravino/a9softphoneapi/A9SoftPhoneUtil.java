package jp.co.bravino.a9softphoneapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import jp.co.bravino.Util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class A9SoftPhoneUtil {

    /**
     * Shared-preferences key under which logUUID stores the generated UUID, so the same value
     * comes back on later calls and after restarts.
     */
    private static final String A9_KEY_OF_USERDEFAULTS_APP_LOG_UUID = "A9_appLogUUID";
    /**
     * Request parameter names for the call-control API; every com* method sets this one to pick
     * the server-side function.
     */
    private static final String COM_URL_PHP_PARAMETER_FUNC_NAME = "cmd";
    private static final String COM_URL_PHP_PARAMETER_PARA_IDCODE = "idcode";
    private static final String COM_URL_PHP_PARAMETER_PARA_PROG_ID = "prog_id";
    protected static final String COM_URL_PHP_PARAMETER_PARA_IS_LIVECHAT = "is_livechat";
    private static final String COM_URL_PHP_PARAMETER_PARA_PASS = "pass";
    private static final String COM_URL_PHP_PARAMETER_PARA_TYPE = "type";
    private static final String COM_URL_PHP_PARAMETER_PARA_DEVICE_TOKEN = "token";
    private static final String COM_URL_PHP_PARAMETER_PARA_REG_FROM = "from_idcode";
    private static final String COM_URL_PHP_PARAMETER_PARA_REG_TO = "to_idcode";
    private static final String COM_URL_PHP_PARAMETER_PARA_AUTH_ID = "auth_idcode";
    private static final String COM_URL_PHP_PARAMETER_PARA_CTI_ID = "id";
    private static final String COM_URL_PHP_PARAMETER_PARA_SESSION_ID = "sid";
    private static final String COM_URL_PHP_PARAMETER_PARA_NEXT = "next";
    private static final String COM_URL_PHP_PARAMETER_PARA_LOG_GET_CNT = "get_cnt";
    private static final String COM_URL_PHP_PARAMETER_PARA_LOG_TYPE = "log_type";
    private static final String COM_URL_PHP_PARAMETER_PARA_LAST_CTI_ID = "last_cti_com_id";
    private static final String COM_URL_PHP_PARAMETER_PARA_LIB_VERSION = "lib_ver";
    private static final String COM_URL_PHP_PARAMETER_PARA_LOGS = "logs";
    private static final String COM_URL_PHP_PARAMETER_PARA_OS_VERSION = "os_ver";
    private static final String COM_URL_PHP_PARAMETER_PARA_OS_TYPE = "os_type";
    private static final String COM_URL_PHP_PARAMETER_PARA_APP_VERSION = "app_ver";
    private static final String COM_URL_PHP_PARAMETER_PARA_APP_NAME = "app_name";
    private static final String COM_URL_PHP_PARAMETER_PARA_DEVICE_NAME = "user_device";
    /**
     * Keys read from the call-control API's JSON replies. Several names share one string value
     * (for example TALK_END_TIME and LOG_DATA_TALK_SEC), so lookups through either constant read
     * the same field.
     */
    public static final String COM_URL_PHP_RETURN_KEY_TALK_CTI_ID = "cti_com_id";
    public static final String COM_URL_PHP_RETURN_KEY_TALK_FROM_IDCODE = "from_idcode";
    public static final String COM_URL_PHP_RETURN_KEY_TALK_TO_IDCODE = "to_idcode";
    public static final String COM_URL_PHP_RETURN_KEY_TALK_STATE = "state";
    public static final String COM_URL_PHP_RETURN_KEY_TALK_SIP_FROM = "from_tel";
    public static final String COM_URL_PHP_RETURN_KEY_TALK_SIP_TO = "to_tel";
    public static final String COM_URL_PHP_RETURN_KEY_TALK_SIP_MEMB = "tel";
    public static final String COM_URL_PHP_RETURN_KEY_TALK_SIP_OPE = "tel2";
    public static final String COM_URL_PHP_RETURN_KEY_SESSION_ID = "sid";
    public static final String COM_URL_PHP_RETURN_KEY_CTI_ID = "id";
    public static final String COM_URL_PHP_RETURN_KEY_PO_NOW = "po_now";
    public static final String COM_URL_PHP_RETURN_KEY_TALK_TIME = "talking_sec";
    public static final String COM_URL_PHP_RETURN_KEY_TALK_LOG_TYPE = "talking_now";
    public static final String COM_URL_PHP_RETURN_KEY_TALK_IS_LIVECHAT = "is_livechat";
    public static final String COM_URL_PHP_RETURN_KEY_LOG_COUNT = "count";
    public static final String COM_URL_PHP_RETURN_KEY_LOG_DATA = "data";
    public static final String COM_URL_PHP_RETURN_KEY_LOG_DATA_CTI_ID = "cti_com_id";
    public static final String COM_URL_PHP_RETURN_KEY_LOG_DATA_STATE = "state";
    public static final String COM_URL_PHP_RETURN_KEY_LOG_CTI_ID = "cti_com_id";
    public static final String COM_URL_PHP_RETURN_KEY_LOG_DATA_TO_IDCODE = "idcode2";
    public static final String COM_URL_PHP_RETURN_KEY_LOG_DATA_DISCON_TIME = "discon_time";
    public static final String COM_URL_PHP_RETURN_KEY_LOG_DATA_TALK_SEC = "talk_sec";
    public static final String COM_URL_PHP_RETURN_KEY_LOG_DATA_STATE_STR = "state_str";
    public static final String COM_URL_PHP_RETURN_KEY_LOG_DATA_MY_PO_USE = "my_po_use";
    public static final String COM_URL_PHP_RETURN_KEY_LOG_DATA_MY_PO_NOW = "my_po_now";
    public static final String COM_URL_PHP_RETURN_KEY_LOG_DATA_MY_PO_NEW = "my_po_new";
    public static final String COM_URL_PHP_RETURN_KEY_LOG_DATA_CALLER = "caller";
    public static final String COM_URL_PHP_RETURN_KEY_TALK_END_TIME = "talk_sec";
    public static final String COM_URL_PHP_RETURN_KEY_TALK_END_PO = "my_po_new";
    private static final String COM_URL_PHP_PARAMETER_PARA_ALLOC = "alloc";

    /**
     * State values compared against the reply's state field; they are kept as strings because
     * splitJson turns every reply value into a string.
     */
    public static final String COM_TALKING_STATE_RESULT_WAIT_PREPARE = "0";
    public static final String COM_TALKING_STATE_RESULT_WAIT_DIAL = "1";
    public static final String COM_TALKING_STATE_RESULT_TALKING = "2";

    public static final String COM_TALK_LOG_TYPE_TALKEND = "0";
    public static final String COM_TALK_LOG_TYPE_TALKING = "1";

    public static final String COM_TALK_END_RESULT_NOT_DIAL = "1";
    public static final String COM_TALK_END_RESULT_DECLINE = "2";
    public static final String COM_TALK_END_RESULT_TALK_END = "9";

    /**
     * Returned by toResultFromJsonString in place of a value when the reply is missing, cannot be
     * parsed or has no result key, so callers can tell a transport or format failure from a
     * non-zero result, which yields null.
     */
    public static final String URL_PHP_RETURN_VALUE_NETWORK_ERROR = "YOUR_REQUEST_NOT_REACHED";
    public static final String A9_OS_TYPE = "android";
    public static final String URL_PHP_RETURN_KEY_RESULT = "result";
    public static final String URL_PHP_RETURN_VALUE_RESULT_NORMAL = "0";
    public static final String URL_PHP_RETURN_KEY_SIP_USERNAME = "sip_username";
    public static final String URL_PHP_RETURN_KEY_SIP_PASS = "pass";
    public static final String URL_PHP_RETURN_KEY_SIP_ADDR = "server";
    public static final String URL_PHP_RETURN_KEY_SIP_PORT = "port";

    public static final String A9_TYPE_MEMB = "memb";
    public static final String A9_TYPE_OPE = "ope";

    /**
     * Sent as alloc=yes or alloc=no by comRegSipInfo; it stays true until setComApiUrl is called.
     */
    private static boolean isComAlloc = true;
    /**
     * Target of every com* request. It stays empty until setComApiUrl sets it; new URL("") throws
     * MalformedURLException, so any call made before then gets an empty reply and a null result
     * map.
     */
    private static String comURL = "";

    /**
     * These four strings start empty and are filled only by setComApiUrl; requests sent before
     * that carry empty values for them.
     */
    private static String A9libVersion = "";
    private static String appVersion = "";
    private static String osVersion = "";

    private static String deviceName = "";
    private static String appName = "";

    private static final String SP_SERVER_ADDRESS = "203.0.113.10";
    /**
     * Endpoint used only by the sp* methods; unlike comURL it is fixed and needs no setup call.
     */
    private final static String SP_SERVER_URL = "http://" + SP_SERVER_ADDRESS + "/sipphone/sp_app/api/sp_api.php";

    // SPサーバのPHP引数
    private static final String SP_PARAMETER_FUNC_NAME = "function_name";
    private static final String SP_PARAMETER_LOG_APPNAME = "appname";
    private static final String SP_PARAMETER_UUID = "uuid";
    private static final String SP_PARAMETER_USERNAME = "username";
    private static final String SP_PARAMETER_LOG_MSG = "msg";

    private static final String SP_PARAMETER_CONST_KEY1 = "key1";
    private static final String SP_PARAMETER_CONST_KEY2 = "key2";
    private static final String SP_PARAMETER_CONST_KEY3 = "key3";

    private static final String SP_RETURN_KEY_RESULT = "result";
    private static final String SP_RETURN_VALUE_RESULT_NORMAL = "0";
    private static final String SP_APP_CONST_DEFAULT_KEY = "0";

    /**
     * Posts one log message to the support server and returns the parsed reply map, or null when
     * the request fails or the reply has no result key.
     */
    public static HashMap<String, String> spPostDeviceLog(String appName, String uuid, String username, String msg) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(SP_PARAMETER_FUNC_NAME, "sp_post_device_log");
        params.put(SP_PARAMETER_LOG_APPNAME, appName);
        params.put(SP_PARAMETER_UUID, uuid);
        params.put(SP_PARAMETER_USERNAME, username);
        params.put(SP_PARAMETER_LOG_MSG, msg);
        String result = requestToPHPServer(SP_SERVER_URL, params);
        HashMap<String, String> resultHash = toResultMapFromJsonString(result);
        return resultHash;
    }

    /**
     * Looks up a constant on the support server by up to three keys. Without key1 it returns null
     * and sends nothing; a null key2 or key3 is sent as "0", so (a, null, null) goes out as
     * key1=a, key2=0, key3=0.
     */
    public static HashMap<String, String> spAppConstFromKey(String key1, String key2, String key3) {
        if (key1 == null) return null;
        if (key2 == null) key2 = SP_APP_CONST_DEFAULT_KEY;
        if (key3 == null) key3 = SP_APP_CONST_DEFAULT_KEY;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(SP_PARAMETER_FUNC_NAME, "sp_app_const");
        params.put(SP_PARAMETER_CONST_KEY1, key1);
        params.put(SP_PARAMETER_CONST_KEY2, key2);
        params.put(SP_PARAMETER_CONST_KEY3, key3);
        String result = requestToPHPServer(SP_SERVER_URL, params);
        HashMap<String, String> resultHash = toResultMapFromJsonString(result);
        return resultHash;
    }

    /**
     * Must run before any com* call: it sets the API URL and alloc flag and gathers the app
     * version code, package name, device name and OS release that later requests copy. If the
     * package lookup fails, the three package-derived fields become empty while the OS release is
     * still read.
     */
    public static void setComApiUrl(Context context, String url, boolean isAlloc) {
        comURL = url;
        isComAlloc = isAlloc;
        // The library version is fixed here rather than read from the package, so it is sent
        // unchanged whatever app embeds this class.
        A9libVersion = "3.4";

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo p = pm
                    .getPackageInfo(context.getPackageName(), 0);
            appVersion = String.valueOf(p.versionCode);
            appName = p.packageName;
            deviceName = getAndroidDeviceName();
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "";
            appName = "";
            deviceName = "";
        }
        osVersion = Build.VERSION.RELEASE;
        LogUtil.i("", "A9libVersion:" + A9libVersion);
        LogUtil.i("", "appVersion:" + appVersion);
        LogUtil.i("", "osVersion:" + osVersion);
    }

    private static String getAndroidModelName() {
        return Build.MODEL.replace(" ", "_");
    }

    private static String getAndroidManufacturerName() {
        return Build.MANUFACTURER.replace(" ", "_");
    }

    /**
     * Joins manufacturer and model with one space after turning the spaces inside each into
     * underscores, so the first remaining space separates the two parts; "Foo Bar" and "X 1" give
     * "Foo_Bar X_1".
     */
    private static String getAndroidDeviceName() {
        return getAndroidManufacturerName() + " " + getAndroidModelName();
    }

    /**
     * Asks the API for the SIP details of a reservation. A null argument is not left out:
     * String.valueOf in requestToPHPServer sends it as the text "null".
     */
    public static HashMap<String, String> comGetSipInfo(String idcode, String ctiId, String authId, String sid) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put(COM_URL_PHP_PARAMETER_FUNC_NAME, "GetSipInfo");
        param.put(COM_URL_PHP_PARAMETER_PARA_IDCODE, idcode);
        param.put(COM_URL_PHP_PARAMETER_PARA_CTI_ID, ctiId);
        param.put(COM_URL_PHP_PARAMETER_PARA_AUTH_ID, authId);
        param.put(COM_URL_PHP_PARAMETER_PARA_SESSION_ID, sid);
        param.put(COM_URL_PHP_PARAMETER_PARA_APP_VERSION, appVersion);

        // The request is sent before the parameters are logged, so the log lines appear only after
        // the network call returns or fails.
        String result = requestToPHPServer(comURL, param);
        LogUtil.d("", "GetSipInfo parameter" + param.toString());
        LogUtil.d("", "GetSipInfo result" + result);
        HashMap<String, String> resultHash = toResultMapFromJsonString(result);
        return resultHash;
    }

    /**
     * Registers a reservation from idcode to toId. Entries in setParam are copied in after the
     * built-in ones, so a key in setParam that matches a built-in name, such as sid or alloc,
     * replaces the value set above.
     */
    public static HashMap<String, String> comRegSipInfo(String idcode, String toId, String authId, String sid, HashMap<String, String> setParam) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put(COM_URL_PHP_PARAMETER_FUNC_NAME, "RegSipInfo");
        param.put(COM_URL_PHP_PARAMETER_PARA_REG_FROM, idcode);
        param.put(COM_URL_PHP_PARAMETER_PARA_REG_TO, toId);
        param.put(COM_URL_PHP_PARAMETER_PARA_ALLOC, (isComAlloc ? "yes" : "no"));
        param.put(COM_URL_PHP_PARAMETER_PARA_AUTH_ID, authId);
        param.put(COM_URL_PHP_PARAMETER_PARA_SESSION_ID, sid);
        param.put(COM_URL_PHP_PARAMETER_PARA_APP_VERSION, appVersion);

        if (setParam != null) {
            for (Map.Entry<String, String> entry : setParam.entrySet()) {
                param.put(entry.getKey(), entry.getValue());
            }
        }
        String result = requestToPHPServer(comURL, param);
        LogUtil.d("", "RegSipInfo parameter" + param.toString());
        LogUtil.d("", "RegSipInfo result" + result);
        HashMap<String, String> resultHash = toResultMapFromJsonString(result);
        return resultHash;
    }

    /**
     * Sends StateChange with next=1; comStateChange6 below sends the same request with next=6, and
     * those two values are the only difference between the methods.
     */
    public static HashMap<String, String> comStateChange(String ctiId, String authId, String sid) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put(COM_URL_PHP_PARAMETER_FUNC_NAME, "StateChange");
        param.put(COM_URL_PHP_PARAMETER_PARA_CTI_ID, ctiId);
        param.put(COM_URL_PHP_PARAMETER_PARA_NEXT, "1");
        param.put(COM_URL_PHP_PARAMETER_PARA_AUTH_ID, authId);
        param.put(COM_URL_PHP_PARAMETER_PARA_SESSION_ID, sid);
        param.put(COM_URL_PHP_PARAMETER_PARA_APP_VERSION, appVersion);

        String result = requestToPHPServer(comURL, param);
        LogUtil.d("", "StateChange parameter" + param.toString());
        LogUtil.d("", "StateChange result" + result);
        HashMap<String, String> resultHash = toResultMapFromJsonString(result);
        return resultHash;
    }

    public static HashMap<String, String> comStateChange6(String ctiId, String authId, String sid) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put(COM_URL_PHP_PARAMETER_FUNC_NAME, "StateChange");
        param.put(COM_URL_PHP_PARAMETER_PARA_CTI_ID, ctiId);
        param.put(COM_URL_PHP_PARAMETER_PARA_NEXT, "6");
        param.put(COM_URL_PHP_PARAMETER_PARA_AUTH_ID, authId);
        param.put(COM_URL_PHP_PARAMETER_PARA_SESSION_ID, sid);
        param.put(COM_URL_PHP_PARAMETER_PARA_APP_VERSION, appVersion);

        String result = requestToPHPServer(comURL, param);
        LogUtil.d("", "StateChange parameter" + param.toString());
        LogUtil.d("", "StateChange result" + result);
        HashMap<String, String> resultHash = toResultMapFromJsonString(result);
        return resultHash;
    }

    /**
     * Polls the API for waiting-call information for idcode and returns the flattened reply map,
     * or null on any failure.
     */
    public static HashMap<String, String> comGetWaitingInfo(String idcode, String authId, String sid) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put(COM_URL_PHP_PARAMETER_FUNC_NAME, "GetWaitingInfo");
        param.put(COM_URL_PHP_PARAMETER_PARA_IDCODE, idcode);
        param.put(COM_URL_PHP_PARAMETER_PARA_AUTH_ID, authId);
        param.put(COM_URL_PHP_PARAMETER_PARA_SESSION_ID, sid);
        param.put(COM_URL_PHP_PARAMETER_PARA_APP_VERSION, appVersion);

        String result = requestToPHPServer(comURL, param);
        LogUtil.d("", "GetWaitingInfo parameter" + param.toString());
        LogUtil.d("", "GetWaitingInfo result" + result);
        HashMap<String, String> resultHash = toResultMapFromJsonString(result);
        return resultHash;
    }

    /**
     * Looks up one talk by its CTI id; the returned map is flat, so any nested object in the reply
     * arrives as its JSON text.
     */
    public static HashMap<String, String> comSearchTalk(String ctiId, String authId, String sid) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put(COM_URL_PHP_PARAMETER_FUNC_NAME, "SearchTalk");
        param.put(COM_URL_PHP_PARAMETER_PARA_CTI_ID, ctiId);
        param.put(COM_URL_PHP_PARAMETER_PARA_AUTH_ID, authId);
        param.put(COM_URL_PHP_PARAMETER_PARA_SESSION_ID, sid);
        param.put(COM_URL_PHP_PARAMETER_PARA_APP_VERSION, appVersion);

        String result = requestToPHPServer(comURL, param);
        LogUtil.d("", "SearchTalk parameter" + param.toString());
        LogUtil.d("", "SearchTalk result" + result);
        HashMap<String, String> resultHash = toResultMapFromJsonString(result);
        return resultHash;
    }

    /**
     * Unlike the other com* calls, this one returns the whole reply as a JSONObject, so nested log
     * entries stay structured. It returns null on network or parse failure, and it does not check
     * the result key.
     */
    public static JSONObject comGetMyLog(String getCnt, String logType, String lastCTI_ID, String authId, String sid) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put(COM_URL_PHP_PARAMETER_FUNC_NAME, "GetMyLog");
        param.put(COM_URL_PHP_PARAMETER_PARA_LOG_GET_CNT, getCnt);
        param.put(COM_URL_PHP_PARAMETER_PARA_AUTH_ID, authId);
        param.put(COM_URL_PHP_PARAMETER_PARA_SESSION_ID, sid);
        param.put(COM_URL_PHP_PARAMETER_PARA_APP_VERSION, appVersion);

        // Paging filters are optional: they are added only when non-null, so the server never
        // receives the text "null" for them.
        if (logType != null)
            param.put(COM_URL_PHP_PARAMETER_PARA_LOG_TYPE, logType);
        if (lastCTI_ID != null)
            param.put(COM_URL_PHP_PARAMETER_PARA_LAST_CTI_ID, lastCTI_ID);
        LogUtil.d("", "GetMyLog parameter" + param.toString());
        JSONObject result = requestJsonToPHPServer(comURL, param);
        return result;
    }

    /**
     * Same as the five-argument form with no prog_id, so no prog_id parameter is sent at all.
     */
    public static HashMap<String, String> comMembAuth(String id, String password, String type, String token) {
        return comMembAuth(id, password, type, token, null);
    }

    /**
     * Authenticates a member or operator and is the only com* call that sends the full device
     * profile: library, app and OS versions, OS type, package name and device name.
     */
    public static HashMap<String, String> comMembAuth(String id, String password, String type, String token, String prog_id) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put(COM_URL_PHP_PARAMETER_FUNC_NAME, "MembAuth");
        param.put(COM_URL_PHP_PARAMETER_PARA_IDCODE, id);
        if (prog_id != null) {
        	param.put(COM_URL_PHP_PARAMETER_PARA_PROG_ID, prog_id);
        }
        param.put(COM_URL_PHP_PARAMETER_PARA_PASS, password);
        param.put(COM_URL_PHP_PARAMETER_PARA_TYPE, type);
        param.put(COM_URL_PHP_PARAMETER_PARA_DEVICE_TOKEN, token);
        param.put(COM_URL_PHP_PARAMETER_PARA_LIB_VERSION, A9libVersion);
        param.put(COM_URL_PHP_PARAMETER_PARA_APP_VERSION, appVersion);
        param.put(COM_URL_PHP_PARAMETER_PARA_OS_VERSION, osVersion);
        param.put(COM_URL_PHP_PARAMETER_PARA_OS_TYPE, A9_OS_TYPE);
        param.put(COM_URL_PHP_PARAMETER_PARA_APP_NAME, appName);
        param.put(COM_URL_PHP_PARAMETER_PARA_DEVICE_NAME, deviceName);
        String result = requestToPHPServer(comURL, param);
        // Only the parameter names are logged here, not their values, unlike the other com*
        // methods, which log the whole map.
        LogUtil.d("", "MembAuth parameter" + param.keySet());
        LogUtil.d("", "MembAuth result" + result);
        HashMap<String, String> resultHash = toResultMapFromJsonString(result);
        return resultHash;
    }

    /**
     * Sends UpdateVideoStime for the CTI id in id and returns the parsed reply map.
     */
    public static HashMap<String, String> comUpdateVideoStimr(String id, String idcode, String authId, String sid) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put(COM_URL_PHP_PARAMETER_FUNC_NAME, "UpdateVideoStime");
        param.put(COM_URL_PHP_PARAMETER_PARA_CTI_ID, id);
        param.put(COM_URL_PHP_PARAMETER_PARA_IDCODE, idcode);
        param.put(COM_URL_PHP_PARAMETER_PARA_AUTH_ID, authId);
        param.put(COM_URL_PHP_PARAMETER_PARA_SESSION_ID, sid);
        param.put(COM_URL_PHP_PARAMETER_PARA_APP_VERSION, appVersion);

        String result = requestToPHPServer(comURL, param);
        LogUtil.d("", "UpdateVideoStime parameter" + param.toString());
        LogUtil.d("", "UpdateVideoStime result" + result);
        HashMap<String, String> resultHash = toResultMapFromJsonString(result);
        return resultHash;
    }

    /**
     * Uploads a device log under idcode; the log type is sent in the same type parameter that
     * comMembAuth uses for the account type.
     */
    public static HashMap<String, String> comDeviceLog(String idcode, String logType, String log) {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put(COM_URL_PHP_PARAMETER_FUNC_NAME, "DevLog");
        param.put(COM_URL_PHP_PARAMETER_PARA_IDCODE, idcode);
        param.put(COM_URL_PHP_PARAMETER_PARA_TYPE, logType);
        param.put(COM_URL_PHP_PARAMETER_PARA_LIB_VERSION, A9libVersion);
        param.put(COM_URL_PHP_PARAMETER_PARA_APP_VERSION, appVersion);
        param.put(COM_URL_PHP_PARAMETER_PARA_OS_VERSION, osVersion);
        param.put(COM_URL_PHP_PARAMETER_PARA_LOGS, log);

        String result = requestToPHPServer(comURL, param);
        LogUtil.d("", "DevLog parameter" + param.toString());
        LogUtil.d("", "DevLog result" + result);
        HashMap<String, String> resultHash = toResultMapFromJsonString(result);
        return resultHash;
    }

    /**
     * Writes the function name and app version into the caller's map, so that map is changed by
     * the call and, if reused, keeps those two entries.
     */
    public static HashMap<String, String> comUpdateVariables(HashMap<String, String> param) {
        param.put(COM_URL_PHP_PARAMETER_FUNC_NAME, "UpdateVariables");
        param.put(COM_URL_PHP_PARAMETER_PARA_APP_VERSION, appVersion);

        String result = requestToPHPServer(comURL, param);
        LogUtil.d("", "UpdateVariables parameter" + param.toString());
        LogUtil.d("", "UpdateVariables result" + result);
        HashMap<String, String> resultHash = toResultMapFromJsonString(result);
        return resultHash;
    }

    /**
     * Maps a function name and its result code to a fixed display message. The same code means
     * different things per function: for GetSipInfo code 3 has its own message, while MembAuth has
     * none for 3 and falls to its generic failure message. Null arguments or an unlisted function
     * name give the generic message.
     */
    public static String comResultMsg(String function_name, String result) {
        if (function_name == null) {
            return "不明なエラー";
        }
        if (result == null) {
            return "不明なエラー";
        }

        if (function_name.equals("GetSipInfo")) {
            if (result.equals("0")) {
                return "予約取得完了";
            } else if (result.equals("1")) {
                return "予約取得失敗(予約なし)";
            } else if (result.equals("3")) {
                return "予約取得失敗(引数不足)";
            } else {
                return "予約取得失敗(不明なエラー)";
            }
        } else if (function_name.equals("RegSipInfo")) {
            if (result.equals("0")) {
                return "予約完了";
            } else if (result.equals("1")) {
                return "予約失敗(引数不足)";
            } else if (result.equals("3")) {
                return "予約失敗(会員不在)";
            } else if (result.equals("4")) {
                return "予約失敗(書込みエラー)";
            } else if (result.equals("5")) {
                return "予約失敗(ポイント不足)";
            } else {
                return "予約失敗(不明なエラー)";
            }
        } else if (function_name.equals("StateChange")) {
            if (result.equals("0")) {
                return "着信準備完了";
            } else if (result.equals("1")) {
                return "着信準備失敗(引数不足)";
            } else if (result.equals("3")) {
                return "着信準備失敗(着信可能な情報なし)";
            } else if (result.equals("4")) {
                return "着信準備失敗(更新エラー)";
            } else {
                return "着信準備失敗(不明なエラー)";
            }
        } else if (function_name.equals("SearchTalk")) {
            if (result.equals("0")) {
                return "取得成功";
            } else if (result.equals("1")) {
                return "取得失敗(情報なし)";
            } else {
                return "取得失敗(不明なエラー)";
            }
        } else if (function_name.equals("GetWaitingInfo")) {
            if (result.equals("0")) {
                return "取得成功";
            } else if (result.equals("1")) {
                return "取得失敗(情報なし)";
            } else {
                return "取得失敗(不明なエラー)";
            }
        } else if (function_name.equals("MembAuth")) {
            if (result.equals("0")) {
                return "認証成功";
            } else if (result.equals("1")) {
                return "認証失敗(情報なし)";
            } else if (result.equals("2")) {
                return "認証失敗(引数不足)";
            } else {
                return "認証失敗(不明なエラー)";
            }
        } else {
            return "不明なエラー";
        }
    }

    /**
     * Returns "adr-" followed by a random UUID that is created on the first call and stored in the
     * default shared preferences, so later calls return the same string until app data is cleared.
     */
    public static String logUUID(Context context) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        String key = preference.getString(A9_KEY_OF_USERDEFAULTS_APP_LOG_UUID, "");

        if (key == null || key.length() == 0) {
            UUID uuid = UUID.randomUUID();
            key = uuid.toString();

            SharedPreferences.Editor editor = preference.edit();
            editor.putString(A9_KEY_OF_USERDEFAULTS_APP_LOG_UUID, key);
            // commit writes synchronously, so the new UUID is stored before it is returned and a
            // second call cannot generate a different one.
            editor.commit();
        }

        // key cannot be null here, because an empty or missing value was replaced by a new UUID
        // above; the result always has the "adr-" prefix.
        return key != null ? ("adr-" + key) : key;
    }

    /**
     * Posts the parameters as a form body and returns the reply text, or "" if the URL is invalid
     * or any I/O step fails. Callers pass that "" to toResultMapFromJsonString, where it fails to
     * parse and becomes null.
     */
    public static String requestToPHPServer(String url, HashMap<String, String> para) {
        String result = "";
        try {
            URL urlData = new URL(url);
            URLConnection connection = urlData.openConnection();
            // Enabling output makes URLConnection send the body as a POST once getOutputStream is
            // called.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();

            Iterator it = para.entrySet().iterator();
            String param = "";
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                // Each pair is UTF-8 URL-encoded and followed by "&", so {cmd=X, sid=1} becomes
                // something like "cmd=X&sid=1&" with a trailing separator; HashMap order decides
                // the pair order. String.valueOf turns a null value into "null".
                param += URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8") + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8") + "&";
            }
            PrintStream ps = new PrintStream(out);
            ps.print(param);
            // Closing the stream finishes the request body; the reply can only be read after this.
            ps.close();

            InputStream in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;

            // Lines are joined with no separator, so line breaks in the reply are dropped. That
            // does not change the meaning of JSON, but it does change multi-line string content.
            while ((line = reader.readLine()) != null) {
                result += line;
            }
            reader.close();
        } catch (MalformedURLException e) {
			LogUtil.w("", "Invalid URL format: " + url);
			result = "";
        } catch (IOException e) {
			LogUtil.w("", "Can't connect to: " + url);
			result = "";
        }
        return result;
    }

    /**
     * Same form POST as requestToPHPServer, but it reads the raw bytes, decodes them as UTF-8 and
     * parses them into a JSONObject. It returns null on I/O or JSON failure instead of an empty
     * string.
     */
    private static JSONObject requestJsonToPHPServer(String url_, HashMap<String, String> para) {
        PrintStream ps = null;
        try {
            URL url = new URL(url_);
            URLConnection connection = url.openConnection();
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();

            Iterator it = para.entrySet().iterator();
            String param = "";
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                param += URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8") + "=" + URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8") + "&";
            }
            ps = new PrintStream(out);
            ps.print(param);
            out.close();
            ps.close();
            InputStream in = null;

            try {
                in = connection.getInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Reads the body in 8 KB chunks into memory until read returns -1, so the whole
                // reply is held before decoding.
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                }
                in.close();
                in = null;
                // Decoding all bytes at once, rather than line by line with the platform default
                // charset, keeps multi-byte UTF-8 characters intact across buffer boundaries.
                String resultString = new String(output.toByteArray(), getCharset());
                JSONObject jsonRes = new JSONObject(resultString);

                return jsonRes;
            } catch (IOException | org.json.JSONException e) {
                LogUtil.e( "", "", e);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            return null;

        } catch (IOException e) {
            LogUtil.e("", "", e);
        }
        finally {
            if (ps != null) {
                ps.close();
            }
        }
        return null;
    }

    /**
     * Both branches return UTF-8. StandardCharsets is used only from API level 19 (KitKat), and
     * older devices look the charset up by name.
     */
    private static Charset getCharset() {
        Charset charset;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            charset = StandardCharsets.UTF_8;
        } else {
            charset = Charset.forName("UTF-8");
        }
        return charset;
    }

    /**
     * Returns the flattened reply only when it is valid JSON with a result key. Null input, an
     * empty or non-JSON string, or a reply without result all give null, so callers cannot tell a
     * network failure from a malformed reply.
     */
    public static HashMap<String, String> toResultMapFromJsonString(String jsonString) {
        if (jsonString == null) {
            return null;
        }

        HashMap<String, String> hash = splitJson(jsonString);
        if (hash == null) {
            return null;
        }

        String result = hash.get(URL_PHP_RETURN_KEY_RESULT);

        if (result == null) {
            return null;
        } else {
            return hash;
        }
    }

    public static String toResultFromJsonString(String jsonString, String returnKey) {
        if (jsonString == null) {
            return URL_PHP_RETURN_VALUE_NETWORK_ERROR;
        }
        HashMap<String, String> hash = splitJson(jsonString);
        if (hash == null) {
            return URL_PHP_RETURN_VALUE_NETWORK_ERROR;
        }
        String result = hash.get(URL_PHP_RETURN_KEY_RESULT);

        if (result == null) {
            return URL_PHP_RETURN_VALUE_NETWORK_ERROR;
        }
        if (result.equals(URL_PHP_RETURN_VALUE_RESULT_NORMAL) == false) {
            return null;
        } else {
            return toStringFromUnicode(hash.get(returnKey));
        }
    }

    /**
     * Flattens the top level of a JSON object into strings: numbers become their text, and nested
     * objects or arrays become their JSON text. Invalid JSON gives null rather than a partial map.
     */
    private static HashMap<String, String> splitJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            HashMap<String, String> hash = new HashMap<String, String>();
            Iterator<?> it = jsonObject.keys();

            while (it.hasNext()) {
                String key = (String) it.next();
                Object value = jsonObject.get(key);
                if (value == null) {
                    hash.put(key, "");
                } else {
                    hash.put(key, value.toString());
                }
            }
            return hash;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String toStringFromUnicode(String str) {
        if (str == null) return null;

        try {
            String[] s = str.split("\\\\u");
            String str1 = "";
            for (int i = 0; i < s.length; i++) {
                if (i == 0) {
                    str1 += s[i];
                    continue;
                }
                if (s[i].length() < 4) {
                    str1 += s[i];
                } else if (s[i].length() == 4) {
                    int[] ch = {Integer.parseInt(s[i], 16)};
                    str1 += new String(ch, 0, 1);
                } else {
                    int[] ch = {Integer.parseInt(s[i].substring(0, 4), 16)};
                    str1 += new String(ch, 0, 1);
                    str1 += s[i].substring(4, s[i].length());
                }
            }

            System.out.println("unicodeResult:" + str1);
            return str1;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return str;
    }
}
