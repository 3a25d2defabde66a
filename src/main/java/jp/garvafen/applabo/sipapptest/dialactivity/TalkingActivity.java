/*
 * In-call screen. onCreate shows the talking user, turns mute and speaker off in SipService and in
 * its own flags, and wires the hang-up, mute and speaker buttons. It also starts a one-second
 * talk-time counter, registers as the SIP delegate, switches the audio manager into talk mode and
 * starts BackgroundMicrophoneService. The call ends through closeView, which the hang-up button,
 * connectionFailed, closeIncomingCallSheet and any call state other than WAIT_BUSY and BUSY all
 * reach. closeView leaves talk mode, drops the delegate, cancels the timer, sends bye and moves to
 * DialActivity. onDestroy then stops the service and releases the timer and the sensor listener.
 */
package jp.garvafen.applabo.sipapptest.dialactivity;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.bravino.SipApi.SipCallState;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.garvafen.applabo.sipapptest.BackgroundMicrophoneService;
import jp.garvafen.applabo.sipapptest.MgiAudioManager;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * 通話中画面
 */
public class TalkingActivity extends SipCommonActivity
{
    private static final String TAG_NAME="ParentConerActivity";

    // Handler
    private Handler handler = new Handler();

    // スレッド関連
    protected int			startTime;				// 開始時間
    /**
     * The timer is created as a daemon, so its ticks run off the main thread and never touch views
     * directly. startTime, the elapsed-seconds counter, is advanced on that thread.
     */
    private Timer			timer;					// タイマー

    /**
     * These flags mirror what was last sent to SipService, and the click handlers choose their
     * next call from them. They must therefore be reset together with SipService, as onCreate
     * does.
     */
    private boolean isMute = false;
    private boolean isSpeaker = false;


    // センサー
    private SensorManager sensorManager;
    private SensorEventListener sensorListener;
    private List<Sensor> sensors;

    /**
     * 生成時の処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	LogUtil.i(TAG_NAME, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sip_talking);

        TextView textViewTitle = findViewById(R.id.textViewTitle);
        textViewTitle.setText(R.string.titleSipPhone);

        TextView textTalkingUsername = findViewById(R.id.textTalkingUsername);
        textTalkingUsername.setText("SIP:" + SipService.talkingUsername());

        // パラメータ初期化
        SipService.setSoundVanish(false);
        SipService.setSpeaker(false, this);
        this.isMute = false;
        this.isSpeaker = false;


        // ボタン設定
        setOnClickListenerTopMenu();
        setOnClickListenerMute();
        setOnClickListenerSpeaker();

        // その他設定
        startTalkTimeTimer(0);

        // SIPのView関連（delegateの関係）の初期化
      	initializeView();

      	// 通話開始にともなう処理を開始する
      	MgiAudioManager.sharedManager().setAudioModeInTalk(true);

    	// BackgroundMicrophoneService runs as a foreground service for the length of the call;
    	// onDestroy stops it.
    	ContextCompat.startForegroundService(this, new Intent(this, BackgroundMicrophoneService.class));
    }

    /**
     * 開始する毎
     */
    @Override
    protected void onResume()
    {
    	LogUtil.i(TAG_NAME, "onResume");
        super.onResume();
    }

    /**
     * 一時停止する毎
     */
    @Override
    protected void onPause()
    {
    	LogUtil.i(TAG_NAME, "onPause");
        super.onPause();
    }

    /**
     * デストラクタ
     */
    @Override
    protected void onDestroy()
    {
        // The microphone service is stopped and the timer and sensor listener are released before
        // the base class tears down.
        LogUtil.i(TAG_NAME, "onDestroy");

        // マイク用サービスを停止
        stopService(new Intent(this, BackgroundMicrophoneService.class));


      	// SIPのView関連（delegateの関係）の終了処理
      	finalizeView();

        super.onDestroy();
    }



    /**
     * 受話器ボタンを押下した時の処理（通話終了）
     */
    private void setOnClickListenerTopMenu()
    {
        OriginalBtn btn = findViewById(R.id.btnTopMenu);
        btn.setEnabled(true);
        btn.setOnClickListener(
            new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Hanging up takes the same path as a call ended from the SIP side.
                    closeView();
                }
            }
        );
    }

    /**
     * マイクボタンを押下した時の処理（マイクミュート）
     */
    private void setOnClickListenerMute()
    {
        OriginalBtn btn = findViewById(R.id.btnMute);
        btn.setEnabled(true);
        btn.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    	// 押されたら、
                    	if(isMute == true) {
                    		btn.setBackgroundResource(R.drawable.n_botton_mute);
                    		SipService.setSoundVanish(false);
                    	}
                    	else {
                            btn.setBackgroundResource(R.drawable.n_bottondown_mute);
                    		SipService.setSoundVanish(true);
                    	}

                    	// The flag is flipped after the SipService call, so the branch above reads
                    	// the state before this press. For example, with isMute false a press
                    	// calls setSoundVanish(true) and leaves isMute true.
                    	isMute = !isMute;
                    }
                }
        );
    }

    /**
     * スピーカーボタンを押下した時の処理（スピーカーON/OFF）
     */
    private void setOnClickListenerSpeaker()
    {
        OriginalBtn btn = findViewById(R.id.btnSpeaker);
        btn.setEnabled(true);
        btn.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                    	// 押されたら、
                    	if(isSpeaker == true) {
                    		btn.setBackgroundResource(R.drawable.n_botton_speaker);
                    		SipService.setSpeaker(false, TalkingActivity.this);
                    		LogUtil.i(TAG_NAME, "スピーカOFF");
                    	}
                    	else {
                            btn.setBackgroundResource(R.drawable.n_bottondown_speaker);
                            SipService.setSpeaker(true, TalkingActivity.this);
                    		LogUtil.i(TAG_NAME, "スピーカON");
                    	}
                    	// Same toggle pattern as mute: the first press turns the speaker on and
                    	// sets isSpeaker to true.
                    	isSpeaker = !isSpeaker;
                    }
                }
        );
    }



	/**
	 * Unlike the base class, a lost connection ends the call screen.
	 */
	@Override
	public void connectionFailed()
	{
		LogUtil.i(TAG_NAME, "connectionFailed");
		// 画面を閉じる
		closeView();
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

	@Override
	public void inviteStartFailed()
	{
		LogUtil.i(TAG_NAME, "inviteStartFailed");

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
		// 画面を閉じる
		closeView();
	}

	@Override
	public void callStateChanged(String state)
	{
		LogUtil.i(TAG_NAME, "callStateChanged:" + state);
		// The state arrives as text and is parsed so it can be compared with the SipCallState
		// constants.
		int intState = Integer.valueOf(state);
		// Every state except WAIT_BUSY and BUSY closes the screen, so any other state reported
		// during the call ends it.
		if (intState != SipCallState.WAIT_BUSY && intState != SipCallState.BUSY)
		{
		// 状態3・4以外の場合は画面を閉じる
			closeView();
		}
	}

    /******************************************************************************
     * 親のメソッドをオーバーライドした処理
     ******************************************************************************/
    
    /**
     * Viewの初期化処理
     */
    @Override
    protected void initializeView()
    {
    	// The base class registers the delegate and sets the volume stream first, then
    	// setSensorProximity runs.
    	super.initializeView();
    	// 各種センサー用の初期化
    	setSensorProximity();

    }

    /**
     * Viewの終了処理
     */
    @Override
    protected void finalizeView()
    {
    	super.finalizeView();

    	// タイマーを停止する
    	if (timer != null) timer.cancel();

    	// Guards the get(0) below against a null or empty list, and only that first sensor is
    	// unregistered.
    	if (sensors != null && sensors.size() > 0)
    	{
    		sensorManager.unregisterListener(sensorListener, sensors.get(0));
    	}

    }



    /**
     * 通話中画面を閉じる
     */
    private void closeView()
    {
    	// 通話終了にともなう処理を開始する
    	MgiAudioManager.sharedManager().setAudioModeEndTalk();

    	// SIPのView関連（delegateの関係）の解除
    	SipService.setDelegate(null);

        // タイマーを破棄する
        if (timer != null) timer.cancel();
        
        // SIPへ停止要求を送る
        SipService.bye();

        // 閉じる前の処理
        handler.post(
        	new Runnable()
        	{
        		// The handler was created on the main thread together with the activity, so the
        		// transition runs there after closeView returns, whichever thread called
        		// closeView. The super qualifier picks the base prepareForTransition, which starts
        		// DialActivity and finishes this screen.
        		@Override
        		public void run()
        		{
        			// 次の画面を開く
                	Intent intent = new Intent(TalkingActivity.this, DialActivity.class);
            	 	
                	// 画面遷移
                	TalkingActivity.super.prepareForTransition(intent);
        		}
            }
        );
    }


    // 一定時間間隔でタイマー処理を行うための設定
    private void startTalkTimeTimer(int startTime)
    {
        // Cancelling any earlier timer keeps a restart from leaving two tickers incrementing
        // startTime.
        if(timer != null) timer.cancel();
        timer = new Timer(true);
        this.startTime = startTime;

        // The first tick comes after 1000 ms and then every 1000 ms. Because updateTime formats
        // before it increments, a start of 0 shows 00:00:00 at one second and 00:00:01 at two.
        timer.schedule(
            new TimerTask()
            {
                @Override
                public void run()
                { 
                	TalkingActivity.this.updateTime(); 
                }
            }, 
            1000, 
            1000
        );
    }

    /**
     * タイマー情報の更新
     */
    private void updateTime()
    {
    	LogUtil.i(TAG_NAME, "updateTime:" + startTime);
        // Example: startTime 3725 gives hour 1, min 62 % 60 = 2 and sec 5, shown as 01:02:05.
        // Hours are not wrapped, so 100 hours prints as 100.
        int hour = startTime / 3600;
    	int min = ( startTime / 60 ) % 60;
        int sec = startTime % 60;
        final String talkTime = String.format("%02d:%02d:%02d", hour, min, sec);
        // This runs on the timer thread, so the text view is set through the main-thread handler
        // with the already formatted string.
        handler.post(
        	new Runnable()
        	{
        		@Override
        		public void run()
        		{
        			setTextTalkTime (talkTime);
        		}
            }
        );
        startTime++;
    }
    
    /**
     * 通話時間の表示
     */
    private void setTextTalkTime(String time)
    {
    	TextView textTalkTime = findViewById(R.id.textTalkTime);
        textTalkTime.setText(time);
    }




}
