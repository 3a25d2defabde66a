/*
 * Application class that wires up shared services when the process starts. It installs multidex,
 * sets debug logging, gives the talk monitor its UserTalkStrategy, hands the application context
 * to the audio manager and WebRTC flow singletons, and resets the reject-dialog flag.
 * applicationWillTerminate releases the SIP info for the current local name and stops SipService.
 */
package jp.garvafen.applabo.sipapptest;

import android.content.Context;
import android.content.Intent;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.TalkInfoMonitor;
import jp.garvafen.applabo.sipapptest.dialactivity.SipAccount;

import org.bradarex.apprtc.SingletonWebRTCFlow;

public class AppDelegate extends MultiDexApplication {
    private static final String TAG_NAME = "AppDelegate";

    private static AppDelegate instance = null;

    /**
     * onCreate stores the instance the system created, so after startup this returns that one; a
     * call before onCreate builds a bare instance with no context, which onCreate then replaces.
     */
    public static synchronized AppDelegate sharedManager(){
        if(instance==null){
            LogUtil.i("","sharedManager");
            instance = new AppDelegate();
        }
        return instance;
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // by the time startup code needs them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate(){
        super.onCreate();

        instance = this;

        LogUtil.setDebugMode(BuildConfig.DEBUG);
        TalkInfoMonitor.sharedMonitor().setStrategy(new UserTalkStrategy());

        MgiAudioManager audioManager = MgiAudioManager.sharedManager();
        audioManager.setContext(this.getApplicationContext());

        // Cleared on every process start.
        Prefs.setDidCloseRejectDialog(false);

        SingletonWebRTCFlow flow = SingletonWebRTCFlow.sharedInstance();
        flow.setContext(this.getApplicationContext());

    }

    /**
     * Not an Android lifecycle callback; it runs only when other code calls it, and it stops
     * SipService even when no local name is found.
     */
    public void applicationWillTerminate() {
        LogUtil.i(TAG_NAME,"!!!");
        SingletonWebRTCFlow flow = SingletonWebRTCFlow.sharedInstance();
        if( flow.messageParameter()==null || flow.messageParameter().localName==null ){
            LogUtil.i(TAG_NAME,"messageParameter is null");
        }else{
            String localName = flow.messageParameter().localName;
            if( localName !=null ){
                SipAccount sipAccount = new SipAccount();
                if( sipAccount.releaseProgSipInfo(localName,getApplicationContext()) ){
                    LogUtil.i(TAG_NAME,localName+"を解放しました。");
                }else{
                    LogUtil.i(TAG_NAME,localName+"を解放できませんでした。");
                }
            }
        }
        Intent intent = new Intent(getApplicationContext(), SipService.class);
        getApplicationContext().stopService(intent);
    }
}
