/*
 * Tears down the current WebRTC call and either reconnects for the next play or sends the user
 * back to the top menu. onResume runs prepareReConnect in an AsyncTask. That method ends the call,
 * releases the SIP account, bumps the played count and asks the server through the next URL
 * whether another play is allowed. On success it plays a guidance clip and starts a Timer whose
 * ticks call reConnect. After the guidance wait, reConnect posts to the UI thread to stop the
 * timer, call startWebrtc and hand off to tranPlayingView. The shared isStartTimer flag tells
 * onPostExecute whether to fall back to the top menu.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.A9SoftPhoneUtil;
import jp.garvafen.applabo.sipapptest.MgiAudioPlayer;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.dialactivity.SipAccount;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

import org.bradarex.apprtc.SingletonWebRTCFlow;
import org.bradarex.apprtc.WebRTCConfig;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 再接続画面の共通処理。プレイング画面への遷移はサブクラスで実装する
 */
public abstract class ComVC_ReConnect extends ParentConerActivity {

	// 画面定数を定義
	private static final String TAG_NAME            = "ComVC_ReConnect";	// ログ用タグ名
	private static final String KEY_RESULT_NEXT_URL = "result";				// 次のURLを要求レスポンスのキー名
	private static final String KEY_PLAYCNT_NEXT_URL= "play_cnt";			// 再生回数のキー名
	/**
	 * Counted in timer ticks. The first tick fires 1 s after scheduling and repeats every 1 s, so
	 * with 1 the first tick only raises reConnectCnt from 0 to 1, and the second tick, about 2 s
	 * after scheduling, starts the reconnect.
	 */
	private static final int WAIT_SEC_FOR_PLAY_GUIDANCE = 1;	// ガイダンス再生開始後、再接続するまでの待機時間（秒）
	private static final String MSG_END = "メッセージは以上となります。\nアプリケーションを終了します";

	private MgiAudioPlayer  player;				// 音声再生のマネージャ
	/**
	 * Set on entry to prepareReConnect and never cleared in this class, so a later onResume skips
	 * the teardown and query, and onEndCall ignores call ends from then on.
	 */
	private boolean			isReConnecting;		// 再接続フラグ
	/**
	 * Ticks seen by reConnect since the timer was scheduled; reset to 0 before each schedule.
	 */
	private int 			reConnectCnt;		// 再接続要求回数
	private Timer 			reConnectTimer;		// 再接続するためのタイマー
	/**
	 * True only between scheduling the timer and stopping it; written from the background task,
	 * the UI thread and stopReConnectTimer, and read in onPostExecute to choose between waiting
	 * for the reconnect and the top-menu fallback.
	 */
	private boolean			isStartTimer;		// 再接続するためのタイマースタートフラグ

	/**
	 * Created with the activity, so its posts run on the main thread; outputLog and reConnect use
	 * it from the AsyncTask and Timer threads.
	 */
	private Handler			handler = new Handler();		// UI Thread を操作する場合に使用

	public ComVC_ReConnect() {
		super();
	}

	@Override
	protected void createActivity() {
		super.createActivity();
		setContentView(R.layout.com_activity_reconnect);
		super.setLayoutView(getWindow().getDecorView());

		this.isReConnecting = false;
		this.isStartTimer = false;
		outputLog("処理中");

		setOnClickListenerTopMenu();
		setSettingsView();

		super.setSwipeGestureInfo(false, false); // フリック処理用初期化
	}

	@Override
	protected void onResume() {
		LogUtil.i(TAG_NAME, "onResume");
		super.onResume();

		// 非同期処理を行う
		new AsyncTask<Object, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Object... params) {
				// The disconnect, SIP release and HTTP query all run here, off the UI thread; the
				// returned value is not used.
				LogUtil.i(TAG_NAME, "prepareReConnect AsyncTask doInBackground");
				ComVC_ReConnect.this.prepareReConnect();
				return 0;
			}

			@Override
			protected void onPostExecute(Integer result) {
				LogUtil.i(TAG_NAME, "prepareReConnect AsyncTask onPostExecute");
				// 再接続タイマーが開始されていなければ、自動で一覧に戻る
				if (ComVC_ReConnect.this.isStartTimer == false) {
					// Reached when the query failed or prepareReConnect was skipped; an existing
					// player is reused as is, so this clip is loaded only when none was created
					// before.
					if (player == null) {
						player = new MgiAudioPlayer(ComVC_ReConnect.this, R.raw.sep_00_02);
					}
					player.start();

					// 3秒後にトップメニューへ戻る。
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The wait runs on its own thread so the UI thread stays free
								// while the clip plays; an interrupt only shortens the wait before
								// the top menu opens.
								Thread.sleep(1000 * 3);
							} catch (InterruptedException e) {
								LogUtil.w(TAG_NAME, "InterruptedException: " + e);
							}
							ComVC_ReConnect.super.topMenuWithBtn(null);
						}
					}).start();
				}
			}
		}.execute(this);
	}

	@Override
	protected void finalizeView() {
		super.finalizeView();
		if (player != null) {
			player.stop();
		}
		// A screen left during the guidance wait starts no reconnect.
		stopReConnectTimer();
	}

	/**
	 * Clears the flag before cancelling, so a reConnect post already queued on the handler returns
	 * without connecting; when no timer was ever created it only clears the flag.
	 */
	private void stopReConnectTimer() {
		this.isStartTimer = false;
		if (this.reConnectTimer != null) {
			this.reConnectTimer.cancel();
		}
	}

	private void setOnClickListenerTopMenu() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnTopMenu);
		btn.setLayout(super.getRelativeRayout());
		btn.setSubTitle(getString(R.string.subtitle_btn_exit));
		btn.setResidEnabled(R.drawable.footerbotton_exit);
		btn.setResidDisabled(R.drawable.footerbottondown_exit);
		btn.setEnabled(true);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Clicks are ignored while the settings view is open.
				if (ComVC_ReConnect.this.isShowSettingsView()) {
					return;
				}
				// Leaving during the guidance wait starts no reconnect.
				ComVC_ReConnect.this.stopReConnectTimer();
				ComVC_ReConnect.super.topMenuWithBtn(btn);
			}
		});
	}

	@Override
	public void onEndCall() {
		// 再接続中は終話処理を行わない
		if (isReConnecting) {
			return;
		}
		super.onEndCall();
	}

	/**
	 * SIP情報を解放する
	 */
	private void releaseSipAccount() {
		// Reads the local name from the shared WebRTC singleton's message parameters; a missing
		// parameter or name logs and returns without releasing anything.
		SingletonWebRTCFlow webrtc = SingletonWebRTCFlow.sharedInstance();
		// 解放処理に失敗した場合においても次に接続要求を投げるので失敗しても処理を継続する。
		if (webrtc.messageParameter() == null || webrtc.messageParameter().localName == null) {
			LogUtil.i(TAG_NAME, "messageParameter is null");
			return;
		}
		// 解放処理
		String userId = webrtc.messageParameter().localName;
		if (userId != null) {
			SipAccount sipAccount =  new SipAccount();
			if (sipAccount.releaseProgSipInfo(userId, this)) {
				LogUtil.i(TAG_NAME, userId + "を解放しました。");
			} else {
				LogUtil.i(TAG_NAME, userId + "を解放できませんでした。");
			}
		}
	}

	/**
	 * サーバにnext_cntパラメータを付けてリクエストし成功しているかどうかをチェックする <br>
	 * また再生可能回数が0の場合にはエラーとして扱う。
	 * @param nextURL : next_urlのパラメータ必須<br>
	 * @param nextCnt : 再生済み回数<br>
	 * @param maxPlayCnt : 最大プレイ回数（-1は無制限、それ以外の1以下の場合はエラー）
	 * @return 次の再生が可能な場合true
	 */
	private boolean isSuccessSendQuery(String nextURL, int nextCnt, int maxPlayCnt) {
		// nextURLが設定されている場合にのみ、パラメータにnextCntをつけて通知する。
		if (nextURL == null || nextURL.length() == 0 || (maxPlayCnt != -1 && maxPlayCnt <= 1)) {
			// Stops when the next URL is null or empty, or when maxPlayCnt is limited and at most
			// 1: for example -1 and 3 go on, while 1 and 0 stop here.
			outputLog("次の接続情報がありません。\n終了します。");
			return false;
		}

		// The count is joined with '&', so it extends a query string already in nextURL; a played
		// count of 2 gives "...&next_cnt=2".
		String nextUrlWithNextCnt = nextURL  + "&next_cnt=" + nextCnt;

		LogUtil.i(TAG_NAME, "nextUrlWithNextCnt = " + nextUrlWithNextCnt);
		JSONObject jsonResult = jsonObjectRequestURL(nextUrlWithNextCnt);
		if (jsonResult == null) {
			// JSON変換できない場合やResultの取得ができない場合には全てエラーとする
			return false;
		}

		try {
			// getInt throws JSONException when the key is missing or not a number, which the catch
			// below turns into failure; any result other than 0 ends playback.
			Integer result = jsonResult.getInt(KEY_RESULT_NEXT_URL);
			if (result == null || result != 0) {
				outputLog(MSG_END);
				return false;
			}

			// A play_cnt of 0 ends playback; any other value is handed to
			// viewingInfo.resetMaxPlayCnt before returning true.
			int playCnt = jsonResult.getInt(KEY_PLAYCNT_NEXT_URL);
			LogUtil.i(TAG_NAME, "playCnt=" + playCnt);
			if (playCnt == 0) {
				outputLog(MSG_END);
				return false;
			} else {
				this.viewingInfo.resetMaxPlayCnt(this, playCnt);
			}
		} catch (JSONException e) {
			LogUtil.w(TAG_NAME, "JSONException: " + e);
			outputLog("リクエスト失敗(通信エラー004)。\n終了します");
			return false;
		}

		return true;
	}

	/**
	 * ログを出力する <br>
	 * 本クラスのUIスレッドでメッセージをHandlerにpostし処理する。
	 */
	private void outputLog(final String msg) {
		LogUtil.i(TAG_NAME, msg);
		// Posted because callers run on the AsyncTask and Timer threads, where the TextView must
		// not be touched.
		handler.post(new Runnable() {
			@Override
			public void run() {
				TextView textView = (TextView)findViewById(R.id.textReConnectLog);
				textView.setText(msg);
			}
		});
	}

	private void prepareReConnect() {
		// Only the first call does the work; later calls return at once and leave isStartTimer as
		// it was.
		if (this.isReConnecting) {
			return;
		} else {
			this.isReConnecting = true;
		}

		// 接続中のwebrtcの切断処理を行う
		webrtc.endTalkWithEndCode(WebRTCConfig.ESWebRTCEndCode.ESWebRTCEndForNormal);

		// ProgSipのSIP情報を解放する
		releaseSipAccount();

		// 再生済み回数のインクリメント
		this.viewingInfo.incrementPlayedCnt(this);

		// nextURLを使って、サーバに次の再生が可能か問い合わせる。
		if (isSuccessSendQuery(this.viewingInfo.getNextURL(), this.viewingInfo.getPlayedCnt(), this.viewingInfo.getMaxPlayCnt())) {
			// ガイダンスを再生し、処理を行う
			if (player == null) {
				player = new MgiAudioPlayer(this, R.raw.sep_00_01);
			}
			player.start();

			// 1秒ごとに再接続処理を呼び出すタイマーを開始する
			this.reConnectCnt = 0;
			// Cancels any earlier timer before replacing it, so the old one stops ticking.
			stopReConnectTimer();
			// A daemon timer thread, so it does not keep the process alive.
			this.reConnectTimer = new Timer(true);
			this.reConnectTimer.schedule(new TimerTask () {
				@Override
				public void run() {
					ComVC_ReConnect.this.reConnect();
				}
			}, 1*1000, 1*1000);
			// Set after scheduling; onPostExecute runs only after doInBackground returns, so it
			// sees true on this path.
			this.isStartTimer = true;
		}
	}

	private void reConnect() {
		// ガイダンス再生のため指定秒数待機してから再接続する
		LogUtil.i(TAG_NAME, "reConnect:" + this.reConnectCnt);
		// Runs on the Timer thread; the first WAIT_SEC_FOR_PLAY_GUIDANCE ticks only count up.
		if (this.reConnectCnt < WAIT_SEC_FOR_PLAY_GUIDANCE) {
			this.reConnectCnt++;
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A tick that posted again before the timer was stopped, or a screen already
					// left, finds isStartTimer false and does nothing.
					if (!ComVC_ReConnect.this.isStartTimer) {
						return;
					}
					// Timerの停止
					ComVC_ReConnect.this.isStartTimer = false;
					// Cancelled on the UI thread before startWebrtc, so later ticks stop posting
					// further attempts.
					ComVC_ReConnect.this.reConnectTimer.cancel();
					// 再接続処理
					if (ComVC_ReConnect.super.startWebrtc()) {
						ComVC_ReConnect.this.tranPlayingView();	// プレイング画面へ遷移
					} else {
						outputLog("接続できませんでした。\n終了します。");
						ComVC_ReConnect.super.topMenuWithBtn(null);
					}
				}
			});
		}
	}


	/**
	 * URLに対しリクエストを行いJSON型に変換して返却する。
	 */
	private JSONObject jsonObjectRequestURL(String urlPath) {

		// URLに対しリクエストを行う
		LogUtil.i(TAG_NAME, "jsonObjectRequestURL#url=" + urlPath);
		// Sends the URL with an empty parameter map and takes the reply body as a string.
		String result = A9SoftPhoneUtil.requestToPHPServer(urlPath, new HashMap<String, String>());
		LogUtil.i(TAG_NAME, "jsonObjectRequestURL#result=" + result);

		JSONObject jsonResult = null;
		try {
			// A reply that is not a JSON object shows a message and yields null, which
			// isSuccessSendQuery treats as failure.
			jsonResult = new JSONObject(result);
		} catch (JSONException e) {
			LogUtil.w(TAG_NAME, "JSONException: " + e);
			outputLog("リクエスト失敗(取得データの変換失敗)。\n終了します");
			return null;
		}
		return jsonResult;
	}

	/**
	 * Called on the UI thread once startWebrtc succeeds; subclasses open their playing screen
	 * here.
	 */
	protected abstract void tranPlayingView();
}
