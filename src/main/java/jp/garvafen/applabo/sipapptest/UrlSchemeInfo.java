/*
 * Holds the launch parameters taken from a URL-scheme URI in one shared static instance.
 * setUserDefaults parses the query string into it and marks the transfer URL as pending.
 * getUserDefaults hands callers a field-by-field clone, and setUserDefaultsForReject overwrites
 * only the transfer URL and target package. openURL clears the pending mark on the shared instance
 * and runs the app's termination hook. It then posts end_flag=1 to the next URL in the background
 * when there is one, and afterwards opens the transfer URL with a VIEW intent.
 */
package jp.garvafen.applabo.sipapptest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Browser;

import java.io.Serializable;
import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.A9SoftPhoneUtil;

public class UrlSchemeInfo implements Serializable , Cloneable{

    // このクラスをログ出力する場合の、ログ用タグ
    private static final String TAG_NAME = "UrlSchemeInfo";

    private static final long serialVersionUID = 1L;


    ///////////////////////////////////////////////////////////////////////////
    // 【インスタンス変数】
    ///////////////////////////////////////////////////////////////////////////

    private String siteID;
    /**
     * Each string field holds the raw query-parameter value, or null when that parameter was
     * missing from the last parsed URI.
     */
    private String ctiCode;
    private String exten;
    private String cornerType;
    /**
     * True only when the keypad parameter is exactly "1".
     */
    private boolean keypad;
    private String endShowTime;
    private String sendDtmfCnt;
    private String playCnt;
    private String tranURL;
    private String nextURL;
    private String appScheme;
    private String sipAddr;
    private boolean useTransportTCP;

    /**
     * Set by setUserDefaults and cleared by openURL; setUserDefaultsForReject leaves it as it is.
     */
    private boolean isValidTranURL;




    ///////////////////////////////////////////////////////////////////////////
    // 【インタフェース】
    ///////////////////////////////////////////////////////////////////////////

    public String  getSiteID() {
        return siteID;
    }

    public String  getCtiCode() {
        return ctiCode;
    }

    public String  getExten() {
        return exten;
    }

    public String  getCornerType() {
        return cornerType;
    }

    public boolean isKeypad() {
        return keypad;
    }

    public String  getEndShowTime() {
        return endShowTime;
    }

    public String  getSendDtmfCnt() {
        return sendDtmfCnt;
    }

    public String  getPlayCnt() {
        return playCnt;
    }

    public String  getTranURL() {
        return tranURL;
    }

    public void setTranURL(String argTranURL) {
        tranURL = argTranURL;
    }

    public String  getNextURL() {
        return nextURL;
    }

    public String  getAppScheme() {
        return appScheme;
    }

    public void    setAppScheme(String arg) {
        appScheme = arg;
    }

    public String getSipAddr() {
        return sipAddr;
    }

    public boolean isUseTransportTCP() {
        return useTransportTCP;
    }

    public boolean getIsValidTranURL() {
        return isValidTranURL;
    }




    ///////////////////////////////////////////////////////////////////////////
    // 【インスタンス取得】
    ///////////////////////////////////////////////////////////////////////////

    private static UrlSchemeInfo userDefault;

    /**
     * A null URI leaves any earlier data untouched. Otherwise every field is overwritten, so
     * parameters missing from this URI become null or false. For example, "?keypad=1&sip_tcp=0"
     * gives keypad true, useTransportTCP false and every string field null.
     */
    protected static void setUserDefaults(Uri uri) {

        if (uri == null) {
            LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:uri is null");
            return ;
        }

        if(userDefault == null) {
            userDefault = new UrlSchemeInfo();
        }


        String wk_siteID         = uri.getQueryParameter("site_id");
        String wk_ctiCode        = uri.getQueryParameter("cti_code");
        String wk_exten          = uri.getQueryParameter("exten");
        String wk_cornerType     = uri.getQueryParameter("type");
        String wk_keypad         = uri.getQueryParameter("keypad");
        String wk_tranURL        = uri.getQueryParameter("tran_url");
        String wk_nextURL        = uri.getQueryParameter("next_url");
        String wk_appScheme      = uri.getQueryParameter("app_scheme");
        String wk_endShowTime    = uri.getQueryParameter("end_show_time");
        String wk_sendDtmfCnt    = uri.getQueryParameter("send_dtmf_cnt");
        String wk_PlayCnt        = uri.getQueryParameter("play_cnt");
        String wk_sipAddr        = uri.getQueryParameter("sip_addr");
        String wk_sipTCP         = uri.getQueryParameter("sip_tcp");

        LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:uri="           + uri);
        LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:siteID="        + wk_siteID);
        LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:ctiCode="       + wk_ctiCode);
        LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:exten="         + wk_exten);
        LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:cornerType="    + wk_cornerType);
        LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:keypad="        + wk_keypad);
        LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:tranURL="       + wk_tranURL);
        LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:nextURL="       + wk_nextURL);
        LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:appScheme="     + wk_appScheme);
        LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:endShowTime="   + wk_endShowTime);
        LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:sendDtmfCnt="   + wk_sendDtmfCnt);
        LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:playCnt="       + wk_PlayCnt);
        LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:sipAddr="       + wk_sipAddr);
        LogUtil.i(TAG_NAME, "isLaunchWithURLScheme:sipTCP="        + wk_sipTCP);


        userDefault.siteID      = wk_siteID;
        userDefault.ctiCode     = wk_ctiCode;
        userDefault.exten       = wk_exten;
        userDefault.cornerType  = wk_cornerType;
        userDefault.keypad      = wk_keypad != null && wk_keypad.equals("1");
        userDefault.tranURL     = wk_tranURL;
        userDefault.nextURL     = wk_nextURL;
        userDefault.appScheme   = wk_appScheme;
        userDefault.endShowTime = wk_endShowTime;
        userDefault.sendDtmfCnt = wk_sendDtmfCnt;
        userDefault.playCnt     = wk_PlayCnt;

        userDefault.sipAddr     = wk_sipAddr;
        // As with keypad, only the exact value "1" selects TCP.
        userDefault.useTransportTCP = wk_sipTCP != null && wk_sipTCP.equals("1");

        // The URL is marked pending even when tran_url is absent; openURL then stops before
        // launching anything.
        userDefault.isValidTranURL = true;
    }

    /**
     * Returns null when no URI was ever stored. Because the class is Cloneable, clone copies every
     * field into a new object, so changes to the copy do not reach the shared instance.
     */
    public static UrlSchemeInfo getUserDefaults() {
        if (userDefault != null) {
            try {
                return (UrlSchemeInfo)userDefault.clone();
            } catch (CloneNotSupportedException e) {
                LogUtil.w(TAG_NAME, "CloneNotSupportedException: " +e);
                return null;
            }
        }

        return null;
    }

    /////////////////////////////////////////////////////////
    // 拒否後 URLスキームなどの情報の上書き
    /////////////////////////////////////////////////////////
    public static void setUserDefaultsForReject(String tran_url, String app_scheme) {
        // A newly created instance keeps isValidTranURL false, so initFlow will not open it until
        // setUserDefaults runs.
        if (userDefault == null) {
            userDefault = new UrlSchemeInfo();
        }
        userDefault.tranURL = tran_url;
        userDefault.appScheme = app_scheme;
    }

    /////////////////////////////////////////////////////////
    // Webブラウザ呼び出しメソッド
    /////////////////////////////////////////////////////////
    public void openURL(final Context context) {
        // Clearing the flag on the shared instance first means later getUserDefaults copies no
        // longer report a pending URL.
        LogUtil.i(TAG_NAME, "openURL");
        UrlSchemeInfo info = userDefault;
        info.isValidTranURL = false;

        AppDelegate.sharedManager().applicationWillTerminate();


        // nextURLがある場合のみ、end_flag=1 を送信してからtranURLを開く

        AsyncTask<Object,String,String> task = new AsyncTask<Object, String, String>() {
            @Override
            protected String doInBackground(Object... params) {
                String result;
                // The POST is sent only for a non-empty next URL. The returned string is not used
                // by onPostExecute; the task only ensures the browser opens after the request
                // finishes.
                if(getNextURL() != null && getNextURL().length() != 0) {
                    LogUtil.i(TAG_NAME, "getNextURL()=" + getNextURL());
                    HashMap<String,String> post_data = new HashMap<String, String>();
                    post_data.put("end_flag", "1");
                    // This network call runs on the AsyncTask background thread, not on the UI
                    // thread.
                    result = A9SoftPhoneUtil.requestToPHPServer(getNextURL(), post_data);
                    LogUtil.i(TAG_NAME, "result=" + result);
                } else {
                    result = "0";
                }
                return result;
            }

            @Override
            protected void onPostExecute(String s) {
                // These getters read this object's fields, which is the copy when called from
                // TopActivity, not userDefault.
                String wk_tranURL = getTranURL();
                LogUtil.i(TAG_NAME, "tranURL=" + wk_tranURL);
                if (wk_tranURL == null || wk_tranURL.length() == 0) {
                    return;
                }

                try {
                    String appScheme = getAppScheme();
                    LogUtil.i(TAG_NAME, "browser appScheme=" + appScheme);

                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(wk_tranURL));
                    // Tags the intent with this app's package name under the browser's
                    // application-id extra.
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                    if (appScheme != null && appScheme.length() != 0) {
                        // Limits the intent to the package named by appScheme; if no activity in
                        // that package can handle it, startActivity throws and the catch below
                        // retries.
                        intent.setPackage(appScheme);
                    }

                    LogUtil.i(TAG_NAME, "startActivity");
                    context.startActivity(intent);
                } catch (Exception e) {
                    LogUtil.w(TAG_NAME, "catch Exception", e);
                    // URLスキームの処理で問題が出た場合は、パッケージ指定なしで開き直す。
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(wk_tranURL));
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                    LogUtil.i(TAG_NAME, "startActivity");
                    context.startActivity(intent);
                }
            }

        };
        // The context argument is ignored by doInBackground; both callbacks use the captured
        // context instead.
        task.execute(context);




    }  // end of openURL






}
