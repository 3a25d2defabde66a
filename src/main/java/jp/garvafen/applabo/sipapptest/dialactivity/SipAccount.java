/*
 * Talks to a single server endpoint for account setup. Each request builds a parameter map with a
 * function name, the logged device UUID, the OS and the app version, sends it from a worker thread
 * and parses the JSON reply into a string map. The public methods return that map, a version
 * entity or true only when its "result" entry equals "0", and null or false otherwise. The calling
 * thread waits in requestToPHPServerOnThread, polling every 100 ms, and gives up after about five
 * seconds.
 */
package jp.garvafen.applabo.sipapptest.dialactivity;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.A9SoftPhoneUtil;
import jp.garvafen.applabo.sipapptest.AppUtil;
import jp.garvafen.applabo.sipapptest.CheckVersionEntity;

public class SipAccount {

    //  JSON key
    public final static String KEY_OF_SIPACCOUNT_SIP_URI = "sip_uri";
    public final static String KEY_OF_SIPACCOUNT_WEBSOCKET_URI = "websocket_uri";
    public final static String KEY_OF_SIPACCOUNT_USERNAME = "sip_username";
    public final static String KEY_OF_SIPACCOUNT_PASS = "sip_pass";
    public final static String KEY_OF_SIP_DOMAIN = "sip_domain";
    public final static String KEY_OF_SIP_CODEC = "sip_codec";
    public final static String KEY_OF_SIPACCOUNT_USE_AEC = "use_aec";
    public final static String KEY_OF_SIPACCOUNT_USE_AGC = "use_agc";
    public final static String KEY_OF_SIPACCOUNT_USE_NS = "use_ns";

    private static final String TAG_NAME = "SipAccount";
    /**
     * In seconds; requestToPHPServerOnThread turns it into a count of 100 ms polls.
     */
    private static final int URL_PHP_TIMEOUT = 5; //  5s
    private static final String URL_GET_SIP_INFO = "https://sip.callhost.example/sphone/api_v3/sp_api.php";

    /**
     * Requests an account with the dummy allocation function; returns null when the parsed map is
     * null or its result is not "0".
     */
    public HashMap<String, String> getDummySipInfo(Context context) {
        HashMap<String, String> result = allocDummySipInfo(context);
        if (result == null) {
            return null;
        }

        String resultstr = result.get("result");

        if( resultstr != null && resultstr.equals("0") ) {
            return result;
        }
        return null;
    }

    /**
     * Same result check, applied to the WebRTC allocation request, which also sends the device
     * model.
     */
    public HashMap<String, String> getProgSipInfo(Context context) {
        HashMap<String, String> result = allocWebRTCInfo(context);
        if (result == null) {
            return null;
        }

        String resultstr = result.get("result");

        if( resultstr != null && resultstr.equals("0") ) {
            return result;
        }
        return null;
    }

    /**
     * A null username returns false without a request; otherwise true only when the release
     * reply's result is "0".
     */
    public boolean releaseProgSipInfo(String username, Context context) {
        if (username == null) {
            return false;
        }
        HashMap<String, String> result = releaseWebRTCInfo(username, context);

        if (result == null) {
            return false;

        } else {
            String resultstr = result.get("result");
            if( resultstr != null && resultstr.equals("0") ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sends check_version and wraps the reply in a CheckVersionEntity only when the result is "0".
     */
    public CheckVersionEntity checkVerison(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("function_name", "check_version");
        params.put("uuid", A9SoftPhoneUtil.logUUID(context));
        params.put("os", "android");
        params.put("app_version", "" + AppUtil.getVersion(context));

        String response = requestToPHPServerOnThread(URL_GET_SIP_INFO, params);
        HashMap<String, String> result = A9SoftPhoneUtil.toResultMapFromJsonString(response);

        if (result == null) {
            return null;
        }

        String resultstr = result.get("result");

        if( resultstr != null && resultstr.equals("0") ) {
            return new CheckVersionEntity(result);
        }

        return null;
    }


    private HashMap<String, String> allocDummySipInfo(Context context) {

        HashMap<String, String> params = new HashMap<>();
        params.put("function_name", "dummy_alloc_sip_info");
        params.put("uuid", A9SoftPhoneUtil.logUUID(context));
        params.put("os", "android");
        params.put("app_version", "" + AppUtil.getVersion(context));

        //	PHPサーバーへリクエスト
        String response = requestToPHPServerOnThread(URL_GET_SIP_INFO, params);
        return A9SoftPhoneUtil.toResultMapFromJsonString(response);
    }

    private HashMap<String, String> allocProgSipInfo(Context context) {

        HashMap<String, String> params = new HashMap<>();
        params.put("function_name", "mgi_alloc_sip_info");
        params.put("uuid", A9SoftPhoneUtil.logUUID(context));
        params.put("os", "android");
        params.put("app_version", "" + AppUtil.getVersion(context));

        //	PHPサーバーへリクエスト
        String response = requestToPHPServerOnThread(URL_GET_SIP_INFO, params);
        return A9SoftPhoneUtil.toResultMapFromJsonString(response);
    }

    private HashMap<String, String> releaseSipInfo(String username, Context context) {

        HashMap<String, String> params = new HashMap<>();
        params.put("function_name", "mgi_release_sip_info");
        params.put(KEY_OF_SIPACCOUNT_USERNAME, username);
        params.put("uuid", A9SoftPhoneUtil.logUUID(context));
        params.put("os", "android");
        params.put("app_version", "" + AppUtil.getVersion(context));

        //	PHPサーバーへリクエスト
        String response = requestToPHPServerOnThread(URL_GET_SIP_INFO, params);
        return A9SoftPhoneUtil.toResultMapFromJsonString(response);
    }

    private HashMap<String, String> allocWebRTCInfo(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("function_name", "webrtc_alloc_info");
        params.put("uuid", A9SoftPhoneUtil.logUUID(context));
        params.put("device", Build.MODEL);
        params.put("os", "android");
        params.put("app_version", "" + AppUtil.getVersion(context));

        //	PHPサーバーへリクエスト
        String response = requestToPHPServerOnThread(URL_GET_SIP_INFO, params);
        return A9SoftPhoneUtil.toResultMapFromJsonString(response);
    }

    private HashMap<String, String> releaseWebRTCInfo(String username, Context context) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("function_name", "webrtc_release_info");
        params.put(KEY_OF_SIPACCOUNT_USERNAME, username);
        params.put("uuid", A9SoftPhoneUtil.logUUID(context));
        params.put("os", "android");
        params.put("app_version", "" + AppUtil.getVersion(context));

        //	PHPサーバーへリクエスト
        String response = requestToPHPServerOnThread(URL_GET_SIP_INFO, params);
        return A9SoftPhoneUtil.toResultMapFromJsonString(response);
    }

    /**
     * Runs the request on a new thread and busy-waits in 100 ms sleeps. The counter i counts
     * polls, and once it exceeds URL_PHP_TIMEOUT * 10, that is 50, the method returns an empty
     * string, so the wait lasts at most about 5.1 seconds. On timeout the worker keeps running and
     * its later result is dropped; an interrupt is logged and polling goes on.
     */
    private String requestToPHPServerOnThread(final String urlString, final HashMap<String, String> parameter) {
        final RequestInfo info = new RequestInfo();
        info.isRequested = false;

        new Thread(new Runnable() {

            @Override
            public void run() {
                info.result = A9SoftPhoneUtil.requestToPHPServer(urlString, parameter);
                // Set after result, so once the polling loop sees the volatile flag as true it
                // also sees the result written before it.
                info.isRequested = true;
            }
        }).start();

        int i = 0;
        while( !info.isRequested ) {
            if( i > URL_PHP_TIMEOUT * 10 ) {
                return "";    //  タイムアウト
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                LogUtil.w(TAG_NAME, "InterruptedException: " + e);
            }
            i++;
        }

        return info.result;
    }

    /**
     * Shared between the waiting caller and the worker thread; the volatile flag publishes the
     * result.
     */
    private class RequestInfo {
        public volatile boolean isRequested;
        public String result;
    }
}
