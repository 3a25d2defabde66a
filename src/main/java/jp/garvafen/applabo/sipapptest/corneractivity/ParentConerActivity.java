/*
 * Serves as the shared base for the call screens. The final onCreate keeps the screen on, wires
 * the swipe detector and the phone-call interruption listener, and then runs the createActivity
 * and initializeView hooks, which load the viewed extension and open the WebRTC call through the
 * singleton flow. While the screen is resumed, a single-thread scheduler pings the call server
 * every two seconds; DTMF digits and the hang-up go to the same server as HTTP GETs off the main
 * thread. A static history of screen names lets timed or swiped transitions move forward and back
 * between subclasses, while hang-up paths funnel into closeView, which tears down once and returns
 * to TopActivity.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.applabo.sipapptest.ActivityCommon;
import jp.garvafen.applabo.sipapptest.AppUtil;
import jp.garvafen.applabo.sipapptest.BackgroundMicrophoneService;
import jp.garvafen.applabo.sipapptest.Prefs;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.SettingsViewManager;
import jp.garvafen.applabo.sipapptest.TopActivity;
import jp.garvafen.applabo.sipapptest.UrlSchemeInfo;
import jp.garvafen.applabo.sipapptest.ViewingInfo;
import jp.garvafen.applabo.sipapptest.dialactivity.SipAccount;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

import org.bradarex.apprtc.SingletonWebRTCFlow;
import org.bradarex.apprtc.SipMessageHandler;
import org.bradarex.apprtc.WebRTCCallInterruptionDelegate;
import org.bradarex.apprtc.WebRTCCallInterruptionListener;
import org.bradarex.apprtc.WebRTCMediaHandler;

/**
 * Implements the reject-dialog callbacks, the WebRTC end-of-call event and the phone-interruption
 * delegate, so a subclass only supplies tranNextView and may override the createActivity,
 * initializeView, updateTime and finalizeView hooks.
 */
public abstract class ParentConerActivity extends ActivityCommon implements WebRTCCallInterruptionDelegate, RejectDialogFragment.OnMenuEvents, SingletonWebRTCFlow.Events {

    private final static String TAG_NAME = "ParentConerActivity";

    // webrtc
    protected SingletonWebRTCFlow webrtc = SingletonWebRTCFlow.sharedInstance();
    /**
     * Created in onCreate with this activity as its delegate and unset and cleared in onDestroy,
     * so phone call state changes reach the onCallState methods below only while the screen
     * exists.
     */
    private WebRTCCallInterruptionListener interruptionListener;

    // 画面のフリック用
    private final static int SWIPE_MIN_DISTANCE = 120;
    private final static int SWIPE_MAX_OFF_PATH = 250;
    private final static int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Static, so the history survives the finish of each screen: a forward transition appends the
     * current local class name, a back transition removes the last entry, and getIntentToPreView
     * reads that last entry without removing it.
     */
    private static LinkedList<String> tranViewList = new LinkedList<String>();

    /**
     * Both are appended as query parameters to the DTMF, ping and hang-up requests; app_version is
     * filled from AppUtil in onCreate.
     */
    private String os = "android";
    private String app_version = "";

    // 再接続Pingのスケジューラ
    private ScheduledExecutorService mSendPingScheduledService;
    /**
     * Handle of the running ping schedule; it is cancelled before each reschedule so at most one
     * schedule per executor is active.
     */
    private ScheduledFuture<?> mSendPingScheduledFuture;

    private SettingsViewManager svManager;

    /**
     * Set only by showRejectDialog; onPause dismisses it when present, and the cancel callback
     * dismisses it directly.
     */
    private RejectDialogFragment mRejectDialogFragment;

    protected ViewingInfo viewingInfo;
    /**
     * Elapsed talk time in seconds, seeded by startTalkTimeTimer and advanced by updateTime on the
     * timer thread.
     */
    protected int startTime;

    private RelativeLayout relativeRayout;
    /**
     * Returns the RelativeLayout found by setLayoutView, or null if that search has not run or
     * found nothing.
     */
    protected RelativeLayout getRelativeRayout() {
        return relativeRayout;
    }

    /**
     * Depth-first search below the given view; the view itself is never tested. For each child, a
     * RelativeLayout is stored and ends that loop, and any other child is searched in turn, e.g.
     * root to FrameLayout to RelativeLayout finds the inner layout on the second level.
     */
    protected void setLayoutView(View view) {
        if(view instanceof ViewGroup) {
            ViewGroup p = (ViewGroup)view;
            for (int i = 0; i < p.getChildCount(); i++) {
                View childAt = p.getChildAt(i);
                if (childAt instanceof RelativeLayout) {
                    relativeRayout = (RelativeLayout) childAt;
                    break;
                }
                setLayoutView(p.getChildAt(i));
            }
        }
    }

    /**
     * Reports false when no settings manager exists yet, so callers need no null check.
     */
    protected boolean isShowSettingsView() {
        if (svManager == null) {
            return false;
        }
        return svManager.isShow();
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread.
     */
    private Handler handler = new Handler();  // UI Threadへのpost用ハンドラ
    private Timer timer;          // 各View管理用のtimer変数
    /**
     * Set by the first closeView call; later calls skip hang-up and navigation.
     */
    private boolean isClosed;     // closeViewを実行済みか
    private boolean useSwipeForward;    // 次Viewへの遷移をFlick時に使用するか
    private boolean useSwipeBack;       // 前Viewへの遷移をFlick時に使用するか
    private GestureDetector mGestureDetector;
    /**
     * Holds the most recently scheduled timed transition so a swipe can remove it before
     * navigating itself.
     */
    private Runnable viewTranCallback;

    // フリックのジェスチャー
    private final GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling that drifts more than 250 pixels vertically is treated as a scroll, not
                // a page swipe.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                // e1 is the down event, so a positive e1 minus e2 means the finger moved left.
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if(svManager == null || svManager.isShow()) return false;
                    if(!useSwipeForward) return false;
                    // Removing the pending timed transition stops it from firing after the swipe
                    // has already navigated away.
                    viewTranHander.removeCallbacks(viewTranCallback);
                    tranNextView();

                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    if(svManager == null || svManager.isShow()) return false;
                    if(!useSwipeBack) return false;
                    // Null when the history is empty or its last name cannot be resolved to a
                    // class, in which case the swipe is ignored.
                    Intent preViewIntent = getIntentToPreView();
                    if(preViewIntent == null) {
                        LogUtil.i(TAG_NAME, "preViewIntent is null");
                        return false;
                    }
                    viewTranHander.removeCallbacks(viewTranCallback);
                    prepareForPreViewTransition(preViewIntent);
                }
            }
            catch (Exception e) {
            }
            // Returns false in each case, so the event is never reported as consumed.
            return false;
        }
    };

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG_NAME, "onCreate");

        // 端末をロックさせない
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        svManager = SettingsViewManager.sharedManager(this);
        app_version = "" + AppUtil.getVersion(this);
        mGestureDetector = new GestureDetector(this, mOnGestureListener);

        // WebRTCで通話中に、呼び出しがあった時の対応
        interruptionListener = new WebRTCCallInterruptionListener(this);
        interruptionListener.setCallInterruptionListener(this);

        try {
            super.onCreate(savedInstanceState);

            // 各Viewの初期済
            createActivity();

            // 画面の初期化
            initializeView();

            // Starts the microphone service as a foreground service; onDestroy stops it again.
            ContextCompat.startForegroundService(this, new Intent(this, BackgroundMicrophoneService.class));
        }
        catch (RuntimeException e) {
            // RuntimeException and OutOfMemoryError take the same path: a toast, then closeView,
            // which hangs up if an extension was loaded and returns to TopActivity.
            LogUtil.w(TAG_NAME, "RuntimeException: " + e);
            showToastOutOfMemoryError();
            closeView();
        }
        catch (OutOfMemoryError e) {
            LogUtil.w(TAG_NAME, "OutOfMemoryError: " + e);
            showToastOutOfMemoryError();
            closeView();
        }

        //内線Pingのtimerを作成
        createtScheduledTimer();



        // 着信拒否
        String rejectMessage = " ";
        // The intent extras comment, url and is_reject drive the reject dialog; missing extras
        // leave the defaults of a single space, the default store link and false.
        if(getIntent().hasExtra("comment")) {
            rejectMessage = getIntent().getExtras().getString("comment");
            LogUtil.d(TAG_NAME, "comment:" + rejectMessage);
        }

        String rejectUrl = "https://play.google.com/store/apps/";
        if(getIntent().hasExtra("url")) {
            rejectUrl = getIntent().getExtras().getString("url");
            LogUtil.d(TAG_NAME, "url:" + rejectUrl);
        }

        Boolean isReject = false;
        if(getIntent().hasExtra("is_reject")) {
            isReject = getIntent().getExtras().getBoolean("is_reject");
            LogUtil.d(TAG_NAME, "isReject:" + isReject);
        }
        boolean didCloseRejectDialog = Prefs.getDidCloseRejectDialog();
        LogUtil.d(TAG_NAME, "didCloseRejectDialog:" + didCloseRejectDialog);
        // The dialog appears only when the intent asks for it and the user has not cancelled it
        // before, as recorded in Prefs.
        if(!didCloseRejectDialog && isReject) {
            showRejectDialog(rejectMessage, rejectUrl);
        }
    }

    /**
     * Not cancelable, so the dialog can only be closed through its OK or cancel callbacks, or by
     * onPause.
     */
    protected void showRejectDialog(String rejectMessage, String rejectUrl) {
        LogUtil.d(TAG_NAME, "showRejectDialog");

        mRejectDialogFragment = RejectDialogFragment.newInstance(this, rejectMessage, rejectUrl);
        mRejectDialogFragment.setCancelable(false);
        mRejectDialogFragment.show(getFragmentManager(), TAG_NAME);
    }

    @Override
    public void rejectDialog_onClickOK(String rejectUrl) {
        // Stores the reject URL with UrlSchemeInfo before closing, so the screen ends and control
        // returns to TopActivity.
        UrlSchemeInfo.setUserDefaultsForReject(rejectUrl, null);
        closeView();
    }

    @Override
    public void rejectDialog_onClickCancel(String rejectUrl) {
        // Cancel closes the dialog and is remembered, so later screens no longer show it.
        mRejectDialogFragment.dismiss();
        Prefs.setDidCloseRejectDialog(true);
    }

    private void showToastOutOfMemoryError() {
        Toast toast = Toast.makeText(this, getString(R.string.toast_msg_out_of_memory_err), Toast.LENGTH_LONG);
        // Gives the toast view a white background.
        toast.getView().setBackgroundColor(Color.rgb(255, 255, 255));
        toast.show();
    }

    @Override
    protected void onResume() {
        LogUtil.i(TAG_NAME, "onResume");
        super.onResume();
        // Each resume starts a fresh ping schedule with an immediate first run.
        startScheduledTimer();
    }

    @Override
    protected void onPause() {
        LogUtil.i(TAG_NAME, "onPause");
        // Dismisses the reject dialog when leaving the foreground; onCreate shows it again on the
        // next launch unless cancel was chosen.
        if (mRejectDialogFragment != null) {
            LogUtil.i(TAG_NAME, "mRejectDialogFragment dissmiss");
            mRejectDialogFragment.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG_NAME, "onDestroy");
        // Teardown runs before super.onDestroy: detach the interruption listener, stop pings and
        // the microphone service, then let finalizeView stop the clock and the proximity sensor.
        if (interruptionListener != null) {
            interruptionListener.unsetListener();
            interruptionListener = null;
        }
        shutdownScheduledTimer();
        Intent intent = new Intent(this, BackgroundMicrophoneService.class);
        stopService(intent);
        // 各Viewの後始末処理
        finalizeView();
        super.onDestroy();
    }

    /**
     * Shuts down any previous executor first so a second call never leaves two ping threads
     * running.
     */
    private void createtScheduledTimer() {

        shutdownScheduledTimer();
        mSendPingScheduledService = Executors.newSingleThreadScheduledExecutor();
    }

    private void shutdownScheduledTimer() {

        // cancel(true) interrupts a ping that is in progress; shutdown lets the executor finish
        // its thread.
        if (mSendPingScheduledFuture != null && !mSendPingScheduledFuture.isCancelled()) mSendPingScheduledFuture.cancel(true);
        if (mSendPingScheduledService != null && !mSendPingScheduledService.isShutdown()) mSendPingScheduledService.shutdown();
    }

    /**
     * Does nothing but log if the executor is missing or shut down, as it is after onDestroy.
     */
    private void startScheduledTimer() {

        if (mSendPingScheduledService != null && !mSendPingScheduledService.isShutdown()) {

            if (mSendPingScheduledFuture != null && !mSendPingScheduledFuture.isCancelled()) mSendPingScheduledFuture.cancel(true);

            // With a fixed delay, each 2-second gap starts when the previous sendPing returns;
            // sendPing only launches an AsyncTask, so runs stay short.
            mSendPingScheduledFuture = mSendPingScheduledService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    sendPing();
                }
            }, 0, 2L, TimeUnit.SECONDS);

        }
        else {
            LogUtil.i(TAG_NAME, "invalid mSendPingScheduledService");
        }
    }

    /**
     * Cancels only the schedule and keeps the executor, so startScheduledTimer can resume it
     * later.
     */
    private void pauseScheduledTimer() {
        if (mSendPingScheduledFuture != null && !mSendPingScheduledFuture.isCancelled()) mSendPingScheduledFuture.cancel(true);
    }

    /**
     * A returning result reruns initializeView, which reloads viewing info and reconnects WebRTC
     * unless a call is still active.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG_NAME, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // 画面の初期化
        initializeView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false after feeding the detector, so touches still reach other handlers.
        mGestureDetector.onTouchEvent(event);
        return false;
    }

    /**
     * Read by onFling on every swipe; both default to false, so swiping is off until a subclass
     * enables it.
     */
    protected final void setSwipeGestureInfo(boolean isUseSwipeForward, boolean isUseSwipeBack) {
        useSwipeForward = isUseSwipeForward;
        useSwipeBack = isUseSwipeBack;
    }

    // スピーカーに切り替える
    protected final boolean setSpeaker() {
        // Returns the speaker state after SettingsViewManager.setSpeaker runs, or false when no
        // manager exists.
        if (svManager == null) {
            return false;
        }
        svManager.setSpeaker(this);

        return svManager.isSpeaker();
    }

    // スピーカーがオンか判断
    protected final boolean isSpeaker() {
        if (svManager == null) {
            return false;
        }
        return svManager.isSpeaker();
    }

    /**
     * Callback
     */
    protected final void topMenuWithBtn(final OriginalBtn btn) {

        // Disables the button on the UI thread, then calls closeView from a new thread; closeView
        // itself posts the navigation back to the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(btn != null) btn.setEnabled(false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        closeView();
                    }
                }).start();
            }
        });
    }

    /**
     * Uses 1000 ms per digit as the wait before the button can be re-enabled.
     */
    final protected void sendNumbers(String number, OriginalBtn btn, boolean isEnabledAfterDtmf) {
        sendNumbers(number, btn, isEnabledAfterDtmf, 1000);
    }

    final protected void sendNumbers(final String number, final OriginalBtn btn, final boolean isEnabledAfterDtmf, final long dtmfTime) {
        LogUtil.i(TAG_NAME, "sendNumbers:" + number);
        // The button stays disabled until the request and the wait both finish.
        if(btn != null) btn.setEnabled(false);
        new AsyncTask<Object, Integer, Integer>() {
            protected Integer doInBackground(Object... unused) {

                String dtmf = "";
                int interval = 0;
                // The server receives s for # and k for *, e.g. "12#" is sent as "12s".
                for (int i = 0; i < number.length(); i++) {
                    String dtmfSingle = String.valueOf(number.charAt(i));
                    if(dtmfSingle.equals("#")) {
                        dtmf = dtmf + "s";
                    } else if(dtmfSingle.equals("*")) {
                        dtmf = dtmf + "k";
                    } else {
                        dtmf = dtmf + dtmfSingle;
                    }
                    // The wait grows by dtmfTime per character: "12#" at 1000 ms gives 3000 ms.
                    interval += dtmfTime;
                }
                // Reads viewingInfo on the worker thread; requestDtmf returns an empty string when
                // the extension is null.
                String result = requestDtmf(dtmf, viewingInfo.getExten());
                LogUtil.i(TAG_NAME, "requestDtmf=" + dtmf + "-->result=" + result);

                try {
                    // Sleeps off the computed interval after the request so the digits can play
                    // out before the button returns.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    LogUtil.w(TAG_NAME, "InterruptedException: " + e);
                }
                return 0;
            }

            protected void onPostExecute(Integer unused) {
                // Re-enables the button on the UI thread only when the caller asked for it.
                if(isEnabledAfterDtmf && btn != null) btn.setEnabled(true);
            }
        }.execute(this);
    }


    /**
     * The delay is in seconds and is converted to milliseconds by tranViewDelayed.
     */
    protected final void nextViewDelayed(Intent intent, long delay) {
        tranViewDelayed(intent, delay, false);
    }

    /**
     * The back intent is resolved now, when scheduling, so a null result makes the later callback
     * log and do nothing.
     */
    protected final void preViewDelayed(long delay) {
        tranViewDelayed(getIntentToPreView(), delay, true);
    }

    /**
     * Called by a forward swipe; each subclass decides the next screen.
     */
    protected abstract void tranNextView();

    /**
     * Closes the screen after delay seconds, posting to a Handler on the calling thread's looper.
     */
    protected final void topMenuDelayed(long delay, boolean enableDtmfAfter) {
        Handler hander = new Handler();
        hander.postDelayed(new Runnable() {
            public void run() {
                closeView();
            }
        }, delay * 1000);
    }

    // タイマー開始
    protected final void startTalkTimeTimer(int startTime) {
        // Cancels any running clock so restarting never leaves two timers counting.
        if(timer != null) timer.cancel();
        // A daemon timer, so it cannot keep the process alive on its own.
        timer = new Timer(true);
        this.startTime = startTime;
        // 1秒後に初めて実行、その後は1秒おきに実行する
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateTime();
            }
        }, 1000, 1000);
    }

    /**
     * Runs on the timer thread, not the UI thread; overrides that update views must post to the UI
     * thread.
     */
    protected void updateTime() {
        startTime++;
    }

    protected final void closeView() {
        LogUtil.i(TAG_NAME, "closeView");
        // The WebRTC teardown runs on every call, before the already-closed check.
        webrtc.webrtc_onDestory();

        // Returning once close already ran keeps hang-up and navigation to one run per screen,
        // whether or not the screen started its clock.
        if(isClosed) {
            LogUtil.i(TAG_NAME, "closeView already closed");
            return;
        }
        isClosed = true;
        LogUtil.i(TAG_NAME, "closeView timer cancel");
        // Stopping the clock here keeps the count from advancing during the hang-up wait.
        if(timer != null) timer.cancel();
        timer = null;

        // The hang-up request is network work, so it runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (viewingInfo != null) {
                    // サーバーへ内線切断を要求する
                    LogUtil.i(TAG_NAME, "closeView requestHangUp");
                    String hangUpResult = requestHangUp(viewingInfo.getExten());
                    LogUtil.i(TAG_NAME, "closeView hangUpResult:" + hangUpResult);

                    try {
                        // Waits one second after the hang-up request before leaving the screen.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        LogUtil.w(TAG_NAME, "InterruptedException: " + e);
                    }
                }
                // startActivity and finish must run on the UI thread, so they are posted to the
                // main handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i(TAG_NAME, "closeView start TopActivity");
                        Intent intent = new Intent(getApplicationContext(), TopActivity.class);
                        //Intentのフラグを設定
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // With CLEAR_TOP and NEW_TASK, an existing TopActivity is brought forward
                        // and the screens above it are removed.
                        startActivity(intent);
                        finish();
                    }
                });
            }
        }).start();
    }

    // 設定ViewのSEetting(UI作成なし)
    protected final void setSettingsView() {
        // Fetches the shared manager again, binds it to this activity, closes the settings panel
        // and restores the last volume, then shows the settings button.
        svManager = SettingsViewManager.sharedManager(this);
        svManager.setRootView(this);
        svManager.closeView();

        svManager.setAudioVolumeLastValue();
        setOnClickListenerShowSettings();
    }


    // 次のViewを開く準備
    private final void prepareForNextViewTransition(Intent nextViewIntent) {
        // Records the current screen before leaving, so a later back swipe or preViewDelayed can
        // return to it.
        tranViewList.addLast(this.getLocalClassName());
        startActivityForResult(nextViewIntent, 100);
        finish();
    }

    private final void prepareForPreViewTransition(Intent preViewIntent) {
        // Pops the entry for the screen being returned to, keeping the history in step with the
        // screens.
        tranViewList.removeLast();
        startActivityForResult(preViewIntent, 100);
        finish();
    }


    protected final void addImageViewPageControl(ImageView imageViewPageControl, int pageCount, int pageNumber) {

        // Builds the drawable name from count and page, e.g. 5 pages on page 2 gives
        // pagecontrol5_2.
        String pageControlName = "pagecontrol" + pageCount + "_" + pageNumber;
        imageViewPageControl.setImageResource(getResources().getIdentifier(pageControlName, "drawable", getPackageName()));

        // ページ・コントロール画像のサイズ調整
        final int pageImageDefaultWidth = 186;
        final int pageImageDefaultHeight = 24;
        // Width grows 54 per page above 4: 4 pages give 186, 5 give 240, 7 give 348, 8 give 402.
        int pageImageWidth = pageImageDefaultWidth + (pageCount - 4) * 54;
        int pageImageHeight = pageImageDefaultHeight;
        switch (pageCount) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                break;
            // Counts outside 4 to 9 keep the image set above but leave its size unchanged.
            default:
                return;
        }
        // Widths above 350 are scaled down keeping aspect: 8 pages give 402 wide, scaled by
        // 350/402 to about 350 wide and 20 high.
        if(pageImageWidth > 350) {
            float scale = ( (float)350 ) / ((float)pageImageWidth);
            pageImageWidth = (int)( pageImageWidth * scale );
            pageImageHeight = (int)( pageImageHeight * scale );
        }
        LogUtil.i(TAG_NAME, "pagecontrol width=" + pageImageWidth);
        LogUtil.i(TAG_NAME, "pagecontrol height=" + pageImageHeight);
        imageViewPageControl.getLayoutParams().width = pageImageWidth;
        imageViewPageControl.getLayoutParams().height = pageImageHeight;
        imageViewPageControl.requestLayout();
    }

    /**
     * Hook run once from onCreate; overrides should call it to keep the proximity sensor and
     * viewing info set up.
     */
    protected void createActivity() {
        // 近接センサーを設定
        setSensorProximity();
        viewingInfo = ViewingInfo.getUserDefaults(this);
    }

    protected void initializeView() {
        // Registers this activity for WebRTC events before starting, so onEndCall can reach
        // closeView.
        webrtc.setDelegate(this);
        viewingInfo = ViewingInfo.getUserDefaults(this);

        // When a call is already active, the existing connection is kept and no new one is opened.
        if(webrtc.isTalking()) {
            LogUtil.i(TAG_NAME, "is talking");
            return;
        }

        // A failed start shows a toast on the UI thread and closes the screen.
        if (!startWebrtc()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ParentConerActivity.this, "接続できませんでした。\n終了します。", Toast.LENGTH_LONG).show();
                }
            });
            closeView();
        }

    }

    /**
     * Hook run from onDestroy; overrides should call it so the clock and proximity sensor are
     * released.
     */
    protected void finalizeView() {
        // コーナー共通は、時計を止める
        if(timer != null) timer.cancel();

        // 近接センサーを解除
        unsetSensorProximity();
    }

    /**
     * The settings button is shown and enabled, but its click only shows a toast.
     */
    private void setOnClickListenerShowSettings() {
        // 設定ボタンを表示して有効にする
        OriginalBtn btnShowSettings = (OriginalBtn) findViewById(R.id.btnShowSettings);
        btnShowSettings.setVisibility(View.VISIBLE);
        btnShowSettings.setEnabled(true);

        btnShowSettings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Toast.makeText(ParentConerActivity.this, "このアプリでは使用できません", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * One shared callback slot: scheduling again replaces the reference, so a swipe can only
     * remove the newest pending transition.
     */
    private void tranViewDelayed(final Intent nextViewIntent, final long delay, final boolean isToPreView) {
        viewTranCallback = new Runnable() {
            public void run() {
                if(nextViewIntent == null) {
                    LogUtil.i(TAG_NAME, "viewTranCallback# intent is null");
                    return;
                }
                if(isToPreView) {
                    prepareForPreViewTransition(nextViewIntent);
                } else {
                    prepareForNextViewTransition(nextViewIntent);
                }
            }
        };
        // The delay is given in seconds; e.g. 3 becomes 3000 ms.
        viewTranHander.postDelayed(viewTranCallback, delay * 1000);
    }

    /**
     * Like handler, it is bound to the main thread, so transitions run on the UI thread.
     */
    private Handler viewTranHander = new Handler();


    /**
     * Reads the last history entry without removing it; prepareForPreViewTransition removes it
     * when the move happens.
     */
    private Intent getIntentToPreView() {
        String preViewName = tranViewList.peekLast();
        if(preViewName == null) {
            LogUtil.i(TAG_NAME, "preViewName is null");
            return null;
        }

        Intent preViewIntent = null;
        try {
            // The stored local name is appended to the app package prefix; a name that does not
            // resolve logs and yields null.
            preViewIntent = new Intent(getApplication(), Class.forName("jp.garvafen.applabo.sipapptest." + preViewName));
        } catch (ClassNotFoundException e) {
            LogUtil.w(TAG_NAME, "ClassNotFoundException: " + e);
        }
        return preViewIntent;
    }

    /**
     * Returns an empty string when either value is null; otherwise requests the DTMF endpoint with
     * digits, extension, OS and version.
     */
    private String requestDtmf(String dtmfNumber, String targetExten) {
        if(dtmfNumber == null || targetExten == null) {
            LogUtil.i(TAG_NAME, "requestDtmf parameter is null");
            return "";
        }

        String dtmfRequestUrlStr
                ="https://sip.callserver.example/sipapi/sip_dtmf.php?dtmf=" + dtmfNumber + "&exten="
                + targetExten + "&os=" + os + "&app_version=" + app_version;        return requestUrl(dtmfRequestUrlStr);
    }

    /**
     * 再接続確認Ping
     */
    final protected void sendPing() {

        // Pings are skipped while the phone is ringing or in a call, and resume once its state is
        // idle.
        TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        int state = manager.getCallState();
        if(state != TelephonyManager.CALL_STATE_IDLE){
            return ;
        }
        // Without viewing info the ping is still sent, with an empty extension.
        String viewingExten = "";
        if (viewingInfo != null) {
            viewingExten = viewingInfo.getExten();
            LogUtil.d(TAG_NAME, "requestPing exten(viewingInfo)=" + viewingExten);
        }
        final String exten = viewingExten;
        // The HTTP request runs in an AsyncTask because sendPing is called from the scheduler
        // thread and the request must stay off the main thread.
        new AsyncTask<Object, Integer, Integer>() {
            protected Integer doInBackground(Object... unused) {
                String result = requestPing(exten);
                LogUtil.d(TAG_NAME, "requestPing & exten=" + exten +" --> result=" + result);
                return 0;
            }

            protected void onPostExecute(Integer unused) { }
        }.execute(this);
    }

    /**
     * Returns an empty string for a null extension; otherwise requests the ping endpoint with
     * extension, OS and version.
     */
    private String requestPing(String targetExten) {
        if(targetExten == null) {
            LogUtil.w(TAG_NAME, "requestPing parameter is null");
            return "";
        }
        String pingRequestUrlStr
                ="https://sip.callserver.example/sipapi/sip_ping.php?exten=" + targetExten + "&os=" + os
                + "&app_version=" + app_version;
        return requestUrl(pingRequestUrlStr);
    }

    /**
     * Returns an empty string for a null extension; otherwise requests the hang-up endpoint with
     * extension, OS and version.
     */
    private String requestHangUp(String targetExten) {
        if(targetExten == null) {
            LogUtil.w(TAG_NAME, "requestPing parameter is null");
            return "";
        }
        String hangUpRequestUrlStr
                ="https://sip.callserver.example/sipapi/sip_hangup.php?exten=" + targetExten
                + "&os=" + os + "&app_version=" + app_version;
        return requestUrl(hangUpRequestUrlStr);
    }

    /**
     * Blocking GET used by each server request; callers run it on background threads.
     */
    private String requestUrl(String requestUrlStr) {
        try {
            LogUtil.d(TAG_NAME, "requestUrl: uri=" + requestUrlStr);

            // ストリームを利用して取得
            URL url = new URL(requestUrlStr);
            InputStream input = url.openConnection().getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            // 取得データ配置用
            String result  = "";
            String line = null;
            // Lines are joined with no separator, so a two-line body "OK" and "1" returns "OK1".
            while ((line = reader.readLine()) != null) {
                result += line;
            }
            reader.close();
            LogUtil.d(TAG_NAME, "requestToPHPServer-result:" + result);
            return result;
        } catch (MalformedURLException e) {
            LogUtil.w(TAG_NAME, "requestPing MalformedURLException");
            return "";
        } catch (IOException e) {
            LogUtil.w(TAG_NAME, "requestPing cannnot connect");
            return "";
        }
    }

    //--------------------------------------------------------------------------------------------
    // WebRTC
    //--------------------------------------------------------------------------------------------
    protected boolean startWebrtc() {

        // Returns true only after webrtc_onCreate runs; a missing exten, SIP map or SIP field
        // returns false.
        LogUtil.i(TAG_NAME, "makeMessageParameter");

        if(viewingInfo == null) {
            LogUtil.w(TAG_NAME, "viewingInfo is empty");
            return false;
        }

        String exten = viewingInfo.getExten();

        if (exten == null || exten.length() == 0) {
            LogUtil.w(TAG_NAME, "exten is empty");
            return false;
        }

        // Set account parameters
        SipAccount sipAccount = new SipAccount();
        HashMap<String, String> sipMap = sipAccount.getProgSipInfo(this);
        if (sipMap == null) {
            return false;
        }
        LogUtil.i(TAG_NAME, "sipMap=" + sipMap);
        String webSocketURI = sipMap.get("websocket_uri");
        String sipUsername = sipMap.get("sip_username");
        String sipPass = sipMap.get("sip_pass");
        String sipURI = sipMap.get("sip_uri");
        // 音声補正設定
        boolean useAec = !sipMap.get("use_aec").equals("1");
        // Like useAec, these flags are true for any stored value other than "1".
        boolean useAgc = !sipMap.get("use_agc").equals("1");
        boolean useNs = !sipMap.get("use_ns").equals("1");

        // WebSocket URI, username, password and SIP URI must all be present and non-empty.
        if (webSocketURI == null || webSocketURI.length() == 0) {
            LogUtil.w(TAG_NAME, "webSocketURI is empty");
            return false;
        }
        if (sipUsername == null || sipUsername.length() == 0) {
            LogUtil.w(TAG_NAME, "sipUsername is empty");
            return false;
        }
        if (sipPass == null || sipPass.length() == 0) {
            LogUtil.w(TAG_NAME, "sipPass is empty");
            return false;
        }
        if (sipURI == null || sipURI.length() == 0) {
            LogUtil.w(TAG_NAME, "sipURI is empty");
            return false;
        }

        try {
            // 音声補正の使用有無を渡す
            WebRTCMediaHandler.WebRTCMediaParameter mediaParameter
                    = new WebRTCMediaHandler.WebRTCMediaParameter(false, false, 0, false, true, false, 0, 0, null, useAec, useAgc, useNs);

            // Binds the SIP account to the viewed extension; localName is only logged here.
            SipMessageHandler.WebRTCSipMessageParameter mesageParameter = new SipMessageHandler.WebRTCSipMessageParameter(sipURI, webSocketURI, sipUsername, sipPass, exten);
            LogUtil.i(TAG_NAME, mesageParameter.localName + "を割り当てました。");

            // Starts the call with the current speaker setting, or earpiece when no manager
            // exists.
            boolean isSpeaker = false;
            if (svManager != null) {
                isSpeaker = svManager.isSpeaker();
            }
            webrtc.webrtc_onCreate(mediaParameter, mesageParameter, isSpeaker);
        } catch (Exception error) {
            // Any exception while building parameters or starting WebRTC is logged and reported as
            // a failed start.
            LogUtil.e(TAG_NAME, error.getLocalizedMessage());
            return false;
        }
        return true;
    }

    /**
     * The WebRTC flow reports a finished call here, and the screen closes through the same
     * single-run path.
     */
    @Override
    public void onEndCall() {
        closeView();
    }
    @Override
    public void onCallStateRinging() {
        LogUtil.i(TAG_NAME, "onCallStateRinging");
        // Each link in the chain is checked because the media handler or peer connection may not
        // exist yet; the audio is re-enabled by onCallStateIdle.
        if (webrtc!= null && webrtc.getMediahandler() != null && webrtc.getMediahandler().peerConnectionClient != null) {
            // 通話中に着信があった場合、マイクを無効に設定
            webrtc.getMediahandler().peerConnectionClient.setAudioEnabled(false);
        }


    }
    @Override
    public void onCallStateOffHook() {
        LogUtil.i(TAG_NAME, "onCallStateOffHook");
    }
    @Override
    public void onCallStateIdle() {
        LogUtil.i(TAG_NAME, "onCallStateIdle");
        // Undoes the mute applied in onCallStateRinging once the phone is idle again.
        if (webrtc!= null && webrtc.getMediahandler() != null && webrtc.getMediahandler().peerConnectionClient != null) {
            // 着信後に通話状態が戻った場合、マイクを有効に設定
            webrtc.getMediahandler().peerConnectionClient.setAudioEnabled(true);
        }
    }
}
