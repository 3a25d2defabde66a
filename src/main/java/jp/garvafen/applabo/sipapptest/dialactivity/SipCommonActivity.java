/*
 * Base activity for the SIP screens. On every resume it asks the shared TalkInfoMonitor for an
 * incoming call and calls prepareAccept when one is found. Subclasses call initializeView to
 * register as the SipService delegate and to point the volume keys at the audio player stream, and
 * they extend finalizeView, an empty end hook. prepareForTransition starts the next screen and
 * then finishes this one, so this screen does not stay behind it.
 */
package jp.garvafen.applabo.sipapptest.dialactivity;

import android.content.Intent;
import android.os.Bundle;

import jp.co.bravino.MediaCtrler.MediaCtrlerConf;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.SipServiceDelegate;
import jp.co.bravino.a9softphoneapi.TalkInfoMonitor;
import jp.garvafen.applabo.sipapptest.ActivityCommon;

/**
 * SIPに関して共通動作の処理をまとめたActivity
 */
public class SipCommonActivity extends ActivityCommon implements SipServiceDelegate
{
    private static final String TAG_NAME="SipCommonActivity";



    /**
     * 生成時の処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * 開始する毎に着信の有無をチェックする
     */
    @Override
    protected void onResume()
    {
        LogUtil.i(TAG_NAME, "onResume");
        super.onResume();

        // 着信監視処理
        TalkInfoMonitor talkMonitor = TalkInfoMonitor.sharedMonitor();
        // A non-null result counts as a pending incoming call. Because this runs on every resume,
        // returning to any subclass screen checks again.
        if( talkMonitor.checkIncoming(null) != null)
        {
            LogUtil.i(TAG_NAME, "checkIncoming true");

            // 着信があれば応答の準備をする
            talkMonitor.prepareAccept();
        }
        else
        {
            LogUtil.i(TAG_NAME, "checkIncoming false");
        }
    }

    /**
     * デストラクタ
     */
    @Override
    protected void onDestroy()
    {
        LogUtil.i(TAG_NAME, "onDestroy");
        super.onDestroy();
    }

    /**
     * 画面遷移直前の整理作業
     * @param intent 次の画面のIntent
     */
    protected void prepareForTransition(Intent intent)
    {
    	// 次の画面の準備
    	startActivity(intent);
        // この画面を閉じる
    	finish();
    }


    /******************************************************************************
     * SIP関連のデリゲート処理
     ******************************************************************************/

    /**
     * Viewの初期化処理
     */
    protected void initializeView()
    {
    	// デリゲート設定
    	SipService.setDelegate(this);
    	// サウンドバーの処理を設定
    	setVolumeBar();



    }

    /**
     * Viewの終了処理
     */
    protected void finalizeView()
    {

    }


    /**
     * Each callback in this block only writes a log line or does nothing. This activity receives
     * them only after initializeView has set it as the delegate, and TalkingActivity overrides
     * several of them to end the call.
     */
    @Override
    public void connectionFailed()
    {

        LogUtil.i(TAG_NAME, "connectionFailed");
    }

    @Override
    public void registrationDone()
    {

        LogUtil.i(TAG_NAME, "registrationDone");
    }

    @Override
    public void registrationFailed()
    {

        LogUtil.i(TAG_NAME, "registrationFailed");
    }

    @Override
    public void registrationTimeout()
    {
        LogUtil.i(TAG_NAME, "registrationTimeout");
    }

    /**
     * Left empty, so call setup needs no reaction on screens that do not override it.
     */
    @Override
    public void audioCallEstablished()
    {

    }

    @Override
    public void inviteStartFailed()
    {
        LogUtil.i(TAG_NAME, "inviteStartFailed");
    }

    @Override
    public void callStateChanged(String state)
    {

    }

    @Override
    public void showIncomingCallSheet(String callerId)
    {
        LogUtil.i(TAG_NAME, "showIncomingCallSheet:" + callerId);

    }

    @Override
    public void closeIncomingCallSheet()
    {
        LogUtil.i(TAG_NAME, "closeIncomingCallSheet");
        
    }

    @Override
    public void didDisconnect()
    {
    }

    @Override
    public void headphoneConncected()
    {
        LogUtil.i(TAG_NAME, "headphoneConncected");
    }

    @Override
    public void headphoneDisconnected()
    {
        LogUtil.i(TAG_NAME, "headphoneDisconnected");
    }
    
    /**
     * The volume keys then adjust the stream type that MediaCtrlerConf reports for audio playback;
     * initializeView calls this.
     */
    private void setVolumeBar()
    {
    	// VolumeBarを適切な種別で使用する
    	setVolumeControlStream(MediaCtrlerConf.getAudioPlayerStreamType());
    }

}
