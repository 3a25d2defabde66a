/*
 * Runs one image live-chat session in a fixed order. The constructor stores the connection
 * details, initialize resets the shared manager, and startService sends the register request.
 * After that, the manager's callbacks move the session forward. A successful registration starts
 * distribution for a caller or viewing for a callee, and a successful listen start places the talk
 * call. Open-distribution and open-live-view messages are posted to the Handler's thread to open
 * the streams. Failures and stopped sockets are reported to the LiveChatServiceDelegate as the
 * numeric codes below, and stopService swaps in a logging-only delegate.
 */
package jp.co.bravino.a9softphoneapi;

import android.os.Handler;

import java.util.HashMap;

import jp.co.bravino.LiveChatApi.LiveChatConst;
import jp.co.bravino.LiveChatApi.LiveChatManager;
import jp.co.bravino.LiveChatService.LiveChatCallbackDelegate;
import jp.co.bravino.LiveChatService.LiveChatCallback_v2;
import jp.co.bravino.LiveChatService.MsgInfo;
import jp.co.bravino.Util.LogUtil;

/**
 * Wraps the shared image LiveChatManager for one session and registers itself as the only
 * LiveChatCallback_v2 delegate, turning manager callbacks into LiveChatServiceDelegate events with
 * the codes below.
 */
public class LiveChatService implements LiveChatCallbackDelegate {

    //////////////////////////////////////////////////////////////////////////////////////
    // enum

    /**
     * 録画処理の終了理由
     */
    public static final int END_REASON_CODE_MSG_SOCKET_STOPPED = 1;     // 映像信号メッセージ通信停止
    /**
     * Each end code goes through liveChatServiceDidReceiveEnd: 1 from msgSocketStopped, 2 from
     * videoSendSocketStopped, 3 from videoRecvSocketStopped, 4 from recvBye and 5 from recvCancel,
     * while audioRecvSocketStopped reports nothing.
     */
    public static final int END_REASON_CODE_DSTR_SOCKET_STOPPED = 2;    // 画像配信データ受信停止
    public static final int END_REASON_CODE_VIEW_SOCKET_STOPPED = 3;    // 音声データ受信停止
    public static final int END_REASON_CODE_RECEIVED_BYE = 4;           // 相手からのBYEメッセージ受信
    public static final int END_REASON_CODE_RECEIVED_CANCEL = 5;        // 相手からのCANCELメッセージ受信

    /**
     * エラーコード一覧
     */
    public static final int ERR_CODE_REGISTRATION_FAILED = 1;           // 接続メッセージ(register)失敗
    /**
     * Start errors go through liveChatServiceDidReceiveStartError. Codes 7 and 8 are sent only
     * after the shared retry count passes 3, and code 9 only when restart on registration timeout
     * is off.
     */
    public static final int ERR_CODE_CALL_FAILED = 2;                   // コールメッセージ失敗
    public static final int ERR_CODE_ACCEPT_FAILED = 3;                 // アクセプトメッセージ失敗
    public static final int ERR_CODE_MSG_SERVER_FAILED = 4;             // メッセージサーバー接続失敗
    public static final int ERR_CODE_DSTR_SERVER_FAILED = 5;            // 画像配信サーバー接続失敗
    public static final int ERR_CODE_VIEW_SERVER_FAILED = 6;            // ライブビューサーバー接続失敗
    public static final int ERR_CODE_DSTR_TIMEOUT_ERR = 7;              // 配信開始タイムアウトエラー
    public static final int ERR_CODE_LISTEN_TIMEOUT_ERR = 8;            // 受信開始タイムアウトエラー
    public static final int ERR_CODE_REGISTRATION_TIMEOUT = 9;          // 接続メッセージタイムアウトエラー
    public static final int ERR_CODE_OTHER_FAILED = 99;                 // その他の失敗

    //////////////////////////////////////////////////////////////////////////////////////
    // private

    private static final String TAG_NAME = "LiveChatService";

    /**
     * Used both to initialize the manager and as the host passed when opening the distribution and
     * live-view streams.
     */
    private String msgServerAddress;
    private int msgServerPort;
    /**
     * idcode and pass become the manager's username and password in startService, on every start
     * and restart.
     */
    private String idcode;
    private String pass;
    /**
     * Passed unchanged to talk call, accept, decline and stop, so both sides must agree on it.
     */
    private String callID;

    /**
     * A Handler created with no arguments is bound to the Looper of the constructing thread, so
     * the runnables posted in recvOpenDistribution and recvOpenLiveView run there.
     */
    private Handler handler = new Handler();

    /**
     * Replaced by nullDelegate in stopService; most callbacks call it without a null check, so it
     * must be non-null from construction.
     */
    private LiveChatServiceDelegate delegate;
    /**
     * Set to null by stopService; public methods return early or return -1 when it is null.
     */
    private LiveChatManager manager;
    private LiveChatServiceDelegateNull nullDelegate = new LiveChatServiceDelegateNull();

    /**
     * One counter shared by distribution and listen start retries, reset to 0 by every initialize.
     */
    private int mTriedCnt = 0;
    /**
     * Read only by registrationTimeout to choose between restarting and reporting code 9.
     */
    private boolean willRestartIfTimeout = false;
    /**
     * Cleared only by restartService; while true, accept callbacks do not report
     * liveChatServiceDidSuccessRestart.
     */
    private boolean mFirstTimeConnection = true;
    /**
     * The expected peer: the only username whose incoming talk call is accepted, and the target of
     * view start, talk call and stop.
     */
    private String toIdcode;

    /**
     * Chooses the step after registration: true starts distribution, false starts viewing.
     */
    private boolean isCaller;
    /**
     * Passed to liveImageRegister each time startService runs.
     */
    private String liveChatContext;

    //////////////////////////////////////////////////////////////////////////////////////
    // コンストラクタ

    public LiveChatService(String msgServerAddress, int msgServerPort, String idcode, String pass, String toIdcode, String callID, String context, boolean isCaller, boolean isAutoCall, boolean restartOnTimeout, LiveChatServiceDelegate delegate) {

        this.msgServerAddress = msgServerAddress;
        this.msgServerPort = msgServerPort;
        this.idcode = idcode;
        this.pass = pass;
        this.callID = callID;
        this.toIdcode = toIdcode; // 先にセットしておく
        this.liveChatContext = context; // 先にセットしておく

        // The server address and port must already be stored, because initialize hands them to the
        // manager and then registers this object for callbacks that read toIdcode and callID.
        initialize(isCaller, restartOnTimeout, delegate);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // private method

    private void initialize(boolean isCaller, boolean restartOnTimeout, LiveChatServiceDelegate delegate) {

        this.willRestartIfTimeout = restartOnTimeout;

        this.isCaller = isCaller;
        // Resetting here gives each session, including one restarted after a registration timeout,
        // a fresh budget of four start retries.
        this.mTriedCnt = 0;
        this.delegate = delegate;
        // The callback delegate is cleared before the shared manager is torn down and set up
        // again, and this object is registered only after the TYPE_DSTR initialization finishes.
        LiveChatCallback_v2.unsetDelegate();
        this.manager = LiveChatManager.sharedImageInstance();
        // The manager is a shared instance, so state left by an earlier session is finalized
        // before it is initialized with this session's server.
        this.manager.finalizeImageManager();
        this.manager.initializeImageManager(msgServerAddress, msgServerPort, LiveChatConst.MSG_TYPE.TYPE_DSTR);
        LiveChatCallback_v2.setDelegate(this);
    }


    //////////////////////////////////////////////////////////////////////////////////////
    // public method

    public void startService() {
        // After stopService this returns without acting. Otherwise it sets credentials and
        // registers, and the outcome is handled in recvRegistrationOK, recvRegistrationFailed or
        // registrationTimeout.
        if (manager == null) {
            return;
        }
        manager.setImageUsername(idcode);
        manager.setImagePass(pass); // パスワードをセット
        manager.liveImageRegister(liveChatContext);
    }

    public void stopService() {
        // The delegate is unset and swapped for the logging-only one before teardown, so events
        // raised while stopping reach no caller. Teardown stops talk, distribution and view,
        // closes both streams, finalizes, then drops the manager, and a second call only repeats
        // the swap.
        LiveChatCallback_v2.unsetDelegate();
        delegate = nullDelegate;
        if (manager != null) {
            manager.liveImageTalkStop(toIdcode, callID);
            manager.liveImageDstrStop();
            manager.liveImageViewStop(toIdcode);
            manager.closeImageDistribution();
            manager.closeImageLiveView();
            manager.finalizeImageManager();
            manager = null;
        }
    }

    public void restartService(LiveChatServiceDelegate delegate) {
        // Clearing the flag first makes the next accept callback report
        // liveChatServiceDidSuccessRestart. The restart always initializes as a non-caller with
        // restart-on-timeout on, whatever the constructor received.
        mFirstTimeConnection = false;
        stopService();
        initialize(false, true, delegate);
        startService();
    }

    /**
     * The kbps value is forwarded as is; success arrives in recvReDistributionOK, which applies
     * the new quality and notifies the delegate.
     */
    public void reDistribution(int kbps) {
        if (manager != null) {
            manager.liveImageReDistribution(kbps);
        }
    }

    public void reListen(int kbps) {
        if (manager != null) {
            manager.liveImageReListen(kbps);
        }
    }

    /**
     * -1 means the service has been stopped; otherwise the manager's current distribution quality
     * is returned.
     */
    public int getDstrQuality() {
        if (manager == null) {
            return -1;
        }

        return manager.getImageDstrQuality();
    }

    public int getViewQuality() {
        if (manager == null) {
            return -1;
        }

        return manager.getImageViewQuality();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // LiveChat Manager method

    public void pauseDistribution() {
        // Like the other camera and send controls below, this does nothing once stopService has
        // cleared the manager.
        if (manager == null) {
            return;
        }

        manager.pauseImageVideoSend();
    }

    public void restartDistribution() {
        if (manager == null) {
            return;
        }

        manager.restartVideoSend();
    }

    public void changeCameraPosition(boolean isUseFront) {
        if (manager == null) {
            return;
        }

        manager.changeCameraPosition(isUseFront);
    }

    public void changeCameraOrientation(int currentDeviceOrientation) {
        if (manager == null) {
            return;
        }

        manager.changeCameraOrientation(currentDeviceOrientation);
    }

    public void forceToReopenCamera() {
        if (manager == null) {
            return;
        }

        manager.forceToReopenCamera();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // LiveChatCallbackDelegate

    @Override
    public void recvRegistrationOK() {
        // A caller starts distribution, and its failures are retried in
        // recvDistributionStartFailed. A callee starts viewing toIdcode and places the talk call
        // when recvListenStartOK arrives.
        if (isCaller) {
            manager.liveImageDstrStart(1); // 配信開始する設定
        } else {
            manager.liveImageViewStart(toIdcode); // 受信開始
        }
    }

    @Override
    public void recvRegistrationFailed() {
        LogUtil.i(TAG_NAME, "");
        // Registration failure is reported at once with no retry, unlike the timeout path.
        delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_REGISTRATION_FAILED);
    }

    @Override
    public void recvNotRegistration() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void recvBye() {
        LogUtil.i(TAG_NAME, "");
        delegate.liveChatServiceDidReceiveEnd(LiveChatService.END_REASON_CODE_RECEIVED_BYE);
    }

    @Override
    public void recvCancel() {
        LogUtil.i(TAG_NAME, "");
        delegate.liveChatServiceDidReceiveEnd(LiveChatService.END_REASON_CODE_RECEIVED_CANCEL);
    }

    @Override
    public void recvDistributionStartOK() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void recvDistributionStartFailed() {
        LogUtil.i(TAG_NAME, "");
        // The counter starts at 0, so failures while it is 0, 1, 2 and 3 each retry and raise it
        // to 4. The fifth failure then reports code 7.
        if (mTriedCnt > 3) {
            delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_DSTR_TIMEOUT_ERR);
        } else { // mTriedCntが3以下の場合
            mTriedCnt++;
            try {
                // The retry waits 3000 ms on whichever thread delivered this callback before
                // asking the manager again.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            manager.liveImageDstrStart(1); // 配信再開を試みる
        }
    }

    @Override
    public void recvDistributionStopOK() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void recvDistributionStopFailed() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void recvListenStartOK() {
        LogUtil.i(TAG_NAME, "");
        // Viewing must be running before the talk call to toIdcode is placed with this session's
        // callID.
        manager.liveImageTalkCall(toIdcode, 1, callID);
    }


    @Override
    public void recvListenStartFailed() {
        LogUtil.i(TAG_NAME, "");
        // The same count as distribution retries, so failures of both kinds together share the
        // four retries.
        if (mTriedCnt > 3) {
            delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_LISTEN_TIMEOUT_ERR);
        } else {
            this.mTriedCnt++;
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            manager.liveImageViewStart(toIdcode);
        }
    }

    @Override
    public void recvListenStopOK() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void recvListenStopFailed() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void recvLiveTalkCall(String username) {
        LogUtil.i(TAG_NAME, "toIdcode=" + toIdcode);
        LogUtil.i(TAG_NAME, "username=" + username);
        // Only a call from the expected peer is accepted; any other username is declined with the
        // same callID. toIdcode must be non-null here.
        if (toIdcode.equals(username)) {
            manager.liveImageTalkAccept(toIdcode, callID);
        } else {
            manager.liveImageTalkDecline(toIdcode, callID);
        }
    }

    @Override
    public void recvLiveTalkCallOK() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void recvLiveTalkCallFailed() {
        LogUtil.i(TAG_NAME, "");
        delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_CALL_FAILED);
    }

    @Override
    public void recvLiveTalkAccept(HashMap<String, String> qualify) {
        LogUtil.i(TAG_NAME, "");

        // Nothing is reported on the first connection; after restartService, each accept reports a
        // successful restart.
        if (!mFirstTimeConnection && delegate != null) {
            delegate.liveChatServiceDidSuccessRestart();
        }
    }

    @Override
    public void recvLiveTalkAcceptOK(HashMap<String, String> qualify) {
        LogUtil.i(TAG_NAME, "");

        // The same rule applies when this side's own accept succeeds.
        if (!mFirstTimeConnection && delegate != null) {
            delegate.liveChatServiceDidSuccessRestart();
        }
    }

    @Override
    public void recvLiveTalkAcceptFailed() {
        LogUtil.i(TAG_NAME, "");
        delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_ACCEPT_FAILED);
    }

    /**
     * qualify未使用
     */
    @Override
    public void recvQualify() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void recvOrderReDistribution(int chg_qualify) {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void recvReDistributionOK() {
        LogUtil.i(TAG_NAME, "");
        // The distribution quality is read back, applied to the recorder picture level, and only
        // then is the delegate told that it changed.
        int quality = manager.getImageDstrQualify(); // qualifyが返される
        manager.setImageVideoRecorderPictureLevel(quality); // 画質を変更する
        delegate.liveChatServiceDidChangeDstrQuality();
    }

    @Override
    public void recvReDistributionFailed() {
        LogUtil.i(TAG_NAME, "");
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Distribution Server Callback

    @Override
    public void recvOrderReListen(int chg_qualify) {
        LogUtil.i(TAG_NAME, "");
        // The delegate is notified without calling reListen, and chg_qualify is not used.
        delegate.liveChatServiceDidChangeViewQuality();
    }

    @Override
    public void recvReListenOK() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void recvReListenFailed() {
        LogUtil.i(TAG_NAME, "");
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 共通した失敗メッセージ (Viewer / Distribution Server両方使用)

    @Override
    public void recvOtherFailed() { // エラーが起こったことを知らせる
        LogUtil.i(TAG_NAME, "");
        // Used for failures from either server, reported with the catch-all code 99.
        delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_OTHER_FAILED);
    }

    @Override
    public void recvMsgMethodError() {
        LogUtil.i(TAG_NAME, "");
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Timeout


    @Override
    public void registrationTimeout() {
        LogUtil.i(TAG_NAME, "");
        // The restart re-initializes with restart-on-timeout off, so a first timeout restarts and
        // a second one reports code 9 instead of looping. The delegate and mFirstTimeConnection
        // are kept.
        if (willRestartIfTimeout) { // タイムアウトしたら「再開」を試みる
            initialize(false, false, delegate);
            startService();
        } else {
            delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_REGISTRATION_TIMEOUT);
        }

    }

    @Override
    public void distributionnStartTimeout() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void listenStartTimeout() {
        LogUtil.i(TAG_NAME, "");
    }


    //////////////////////////////////////////////////////////////////////////////////////
    // State Change callback


    @Override
    public void msgCallStateChanged() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void msgDstrStateChanged() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void msgViewStateChanged() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void msgSocketError() { // 接続失敗
        LogUtil.i(TAG_NAME, "");
        // A message-server socket error is reported as code 4.
        delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_MSG_SERVER_FAILED);
    }

    @Override
    public void dstrStartError() {
        LogUtil.i(TAG_NAME, "");
        delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_DSTR_SERVER_FAILED);
    }

    @Override
    public void viewStartError() {
        LogUtil.i(TAG_NAME, "");
        delegate.liveChatServiceDidReceiveStartError(LiveChatService.ERR_CODE_VIEW_SERVER_FAILED);
    }


    //////////////////////////////////////////////////////////////////////////////////////
    // Socket Callback


    @Override
    public void msgSocketStopped() {
        LogUtil.i(TAG_NAME, "");
        // End codes map the stopped socket: message socket 1, received video 3, sent video 2.
        delegate.liveChatServiceDidReceiveEnd(LiveChatService.END_REASON_CODE_MSG_SOCKET_STOPPED);
    }

    @Override
    public void videoRecvSocketStopped() {
        LogUtil.i(TAG_NAME, "");
        delegate.liveChatServiceDidReceiveEnd(LiveChatService.END_REASON_CODE_VIEW_SOCKET_STOPPED);
    }

    @Override
    public void audioRecvSocketStopped() {
        // Audio receive stop only logs and does not end the session.
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void videoSendSocketStopped() {
        LogUtil.i(TAG_NAME, "");
        delegate.liveChatServiceDidReceiveEnd(LiveChatService.END_REASON_CODE_DSTR_SOCKET_STOPPED);
    }


    //////////////////////////////////////////////////////////////////////////////////////
    // Data Callback


    @Override
    public void videoDataRecved() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void audioDataRecved() { /* 未実装 */
        LogUtil.i(TAG_NAME, "");
    }


    //////////////////////////////////////////////////////////////////////////////////////
    // Viewer Callback


    @Override
    public void recvOpenDistribution(final MsgInfo msgInfo) {
        // 画像配信開始
        LogUtil.i(TAG_NAME, "");
        // Posting runs the open on the Handler's thread. manager is checked again when the
        // runnable runs, because stopService may clear it between post and run. The host is always
        // msgServerAddress, while port and codec come from msgInfo.
        handler.post(new Runnable() {
            public void run() {
                if (manager != null) {
                    manager.openImageDistribution(msgInfo.getUsername(), msgServerAddress, msgInfo.getVideoPort(), msgInfo.getVideoCodecType());
                }
            }
        });
    }

    @Override
    public void recvCloseDistribution() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void recvOpenLiveView(final MsgInfo msgInfo) {
        LogUtil.i(TAG_NAME, "");
        // The same posting and run-time null check as distribution; the live view also receives
        // the sender and receiver usernames from msgInfo.
        handler.post(new Runnable() {
            public void run() {
                if (manager != null) {
                    manager.openImageLiveView(msgInfo.getUsername(), msgInfo.getToUserName(), msgServerAddress, msgInfo.getVideoPort(), msgInfo.getVideoCodecType());
                }
            }
        });
    }

    @Override
    public void recvCloseLiveView() {
        LogUtil.i(TAG_NAME, "");
    }

    @Override
    public void recvChgViewQuality(boolean qualify) {
        // false is ignored; true asks the manager to re-listen with the fixed value 1002.
        if(!qualify){
            return;
        }

        manager.liveImageReListen(1002);
    }


    //////////////////////////////////////////////////////////////////////////////////////
    // Receive


    @Override
    public void recvDrawPlayerView(byte[] bytes) {
        // Player-view frames are forwarded as received data and recorder-view frames as
        // distribution data, unchanged.
        delegate.liveChatServiceDidReceiveViewData(bytes);
    }

    @Override
    public void recvDrawRecorderView(byte[] bytes) {
        delegate.liveChatServiceDidReceiveDstrData(bytes);
    }

}
