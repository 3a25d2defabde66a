/*
 * Static helpers for the app. They map server codec values to 1 to 3, report the OS version,
 * network state, granted permissions and the app version code, build the app settings Intent, and
 * query the telephone authentication server. A server request runs on a new thread while the
 * caller polls for its result, and requestRejectFlg repeats such requests until one returns text.
 */
package jp.garvafen.applabo.sipapptest;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.A9SoftPhoneUtil;

public class AppUtil {
    private static final String TAG_NAME = "AppUtil";

    public static final String URL_TEL_AUTHENTICATION_SERVER_ENDPOINT = "https://sip.provider.example/module/app.php";

    /**
     * Because requestRejectFlg uses a pre-decrement loop, 10 gives at most 10 requests: count runs
     * from 9 down to 0.
     */
    private static int MAX_REQUEST_TRY = 10;

    /**
     * Codes 1, 2 and 3 are returned as they are; null, any other number or unparsable text gives
     * 3. For example, "2" gives 2, "7" gives 3, and "two" or " 2" give 3.
     */
    public static int getAudioCodecWithServerValue(String codec){
        if(codec==null){
            LogUtil.i(TAG_NAME,"audio codec is default for parameter is null");
            return 3;
        }
        int ret = 0;
        try{
            ret = Integer.valueOf(codec);
            switch(ret){
                case 1:
                    return 1;
                case 2:
                    return 2;
                case 3:
                    return 3;
                default:
                    LogUtil.i(TAG_NAME,"audio codec is default for parameter is invalud:"+codec);
                    return 3;
            }
        }catch(NumberFormatException e){
            LogUtil.i(TAG_NAME,"audio codec is default for parameter is invalud:"+codec);
            return 3;
        }catch(Throwable e){
            LogUtil.i(TAG_NAME,"audio codec is default for parameter is invalud:"+codec);
            return 3;
        }
    }
    public static String getAndroidOsVersion() {
        return getAndroidOsVersion("Android");
    }
    /**
     * The prefix is joined with no separator, so "Android" and release "14" give "Android14"; a
     * null prefix gives the bare release.
     */
    public static String getAndroidOsVersion(String prefix ) {
        String version =  Build.VERSION.RELEASE;
        if( prefix!=null ){
            version = prefix+version;
        }
        return version;
    }
    // ネットワーク接続されているかをチェックするメソッド
    public static boolean isNetConnected(Context context) {
        //ネットワークの取得元
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //システムからネットワークの接続状態を取得
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Having no active network yields false.
        if(info!=null){
            //ネットワークに接続出来ているかを確認
            return info.isConnected();
        }else{
            return false;
        }
    }

    // アプリバージョンを追加
    public static String requestRejectFlg(Context context){
        String os = getAndroidOsVersion();

        HashMap<String,String> info = new HashMap<>();
        info.put("req","rej_flg");
        info.put("os",os);
        info.put("appname","sipphone");
        int versionCode = getVersion(context);
        info.put("app_version",String.format("%d",versionCode));
        String result = "";
        // An empty result means the request timed out, so the loop retries until non-empty text
        // arrives or the tries run out, and returns "" on failure; since each try blocks for up to
        // about 1.1 s, the whole call can block for about 11 s.
        int count = MAX_REQUEST_TRY;
        // 結果が取得できるまで取得リクエスト繰り返し
        while( result.equals("") && --count>=0){
            // リクエスト送信
            result = requestToPHPServerOnThread(URL_TEL_AUTHENTICATION_SERVER_ENDPOINT,info);
        }
        return result;
    }


    public static String requestToPHPServerOnThread(String urlString, HashMap<String,String>params ){
        // Shared between the worker thread and the waiting caller; isRequested is volatile and is
        // written after result, so once the caller sees true it also sees the result.
        class RequestInfo {
            public String result;
            public volatile boolean isRequested;
        }
        RequestInfo info = new RequestInfo();
        info.isRequested = false;
        if(params==null){
            params = new HashMap<String,String>();
        }
        HashMap<String,String>param = params;
        Thread thread = new Thread( new Runnable(){
            public void run(){
                // The worker keeps running after a timeout, and a late result is then written to
                // info but never read.
                info.result = A9SoftPhoneUtil.requestToPHPServer(urlString,param);
                info.isRequested = true;
            }
        });
        thread.start();

        int count = 0;

        // Polls every 100 ms; the checks with count 0 to 10 pass, so if the request has not
        // finished, the wait ends with "" after 11 sleeps, about 1.1 s.
        while(info.isRequested==false){
            if( count++> 10){
                return "";
            }
            try{
            Thread.sleep(100);
            }catch(InterruptedException e){
                // An interrupt is only logged; the loop keeps polling.
                LogUtil.w(TAG_NAME,"InterruptedException: "+e);
            }
        }
        return info.result;
    }

    public static boolean isAuthedPermission(Context context,String permission) {
        LogUtil.i(TAG_NAME,"permission=" + permission);
        int permissionCheck = ContextCompat.checkSelfPermission(context,permission);
        // Any result other than PERMISSION_GRANTED counts as not granted.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            LogUtil.i(TAG_NAME,"permissionCheck=" + permissionCheck);
            return false;
        } else {
            return true;
        }
    }
    public static int getVersion(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        // Returns 0 when the package manager is missing or the package lookup fails, so 0 stands
        // for an unknown version.
        if (packageManager == null) {
            return 0;
        }
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.i(TAG_NAME, "!!!!!! Exception :" + e.toString());
            return 0;
        }
    }

    /**
     * アプリ詳細設定画面を開くIntentを生成する
     */
    public static Intent createDeviceSettingIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK lets the Intent start from a non-activity Context, and the
        // package: URI opens this app's details page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("package:" + BuildConfig.APPLICATION_ID));
        return intent;
    }

}
