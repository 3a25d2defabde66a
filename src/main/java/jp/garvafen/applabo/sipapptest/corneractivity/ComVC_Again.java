/*
 * Builds a three-button screen with exit, OK and again buttons, all of which start disabled, and
 * fills in its message and icon images. initializeView starts the talk-time timer at 0. updateTime
 * keeps the buttons disabled while the inherited startTime is 3 or less and enables them when it
 * equals 4. Clicks are ignored while the settings view is shown. OK sends "1" and calls the
 * subclass's tranNextView, and again sends "2" and calls preViewDelayed.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * 録音完了ViewのControllerActivity基底クラス
 *
 */
public abstract class ComVC_Again extends ParentConerActivity {

	/** 親タグ名 */
	@SuppressWarnings("unused")
	private static final String TAG_NAME = "ComVC_Again";
	
	/** 生成ハンドラ */
	private Handler handler;

	/**
	 * コンストラクタ
	 */
	public ComVC_Again() {
		// A Handler built without a Looper argument attaches to the Looper of the thread that
		// constructs the activity. updateTime posts its button changes here instead of calling
		// setEnabled directly.
		handler = new Handler();
	}

	@Override
	protected void createActivity() {
		super.createActivity();

		//コンテントビューの設定
		setContentView(R.layout.com_activity_again);
		//レイアウトビューの設定
		setLayoutView(getWindow().getDecorView());
		//メッセージ
		((ImageView) findViewById(R.id.imageViewMsg)).setImageResource(R.drawable.caution_recsettingend);
		//アイコン
		((ImageView) findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_settingok);
		//フッターボタン左
		setOnClickListenerFooterLeft();
		//OKボタン
		setOnClickListenerBtnOK();
		//お話しなおし
		setOnClickListenerBtnAgain();
		//設定画面のインフレート
		setSettingsView();
		//スワイプジェスチャー情報のセット
		setSwipeGestureInfo(true, true);
	}

	@Override
	protected void initializeView() {
		super.initializeView();

		//トークタイムタイマー
		startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {
		super.updateTime();

		//フッターボタン左
		final OriginalBtn btnFooterLeft = (OriginalBtn) findViewById(R.id.btnFooterLeft);
		//OKボタン
		final OriginalBtn btnOK = (OriginalBtn) findViewById(R.id.btnOK);
		//お話しなおし
		final OriginalBtn btnAgain = (OriginalBtn) findViewById(R.id.btnAgain);

		// Example: a startTime from 0 to 3 keeps the buttons disabled, and exactly 4 enables them.
		// Values above 4 match neither branch, so the state set at 4 stays.
		if (startTime <= 3) {
			// Posts only while at least one button is still enabled, so repeated ticks in the low
			// range do not queue redundant runnables.
			if (btnFooterLeft.isEnabled() || btnOK.isEnabled() || btnAgain.isEnabled()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						//フッターボタン左
						btnFooterLeft.setEnabled(false);
						//OKボタン
						btnOK.setEnabled(false);
						//お話しなおし
						btnAgain.setEnabled(false);
					}
				});
			}
		} else if (startTime == 4) {
			// Posted with no state check, because this branch runs only while startTime equals 4.
			handler.post(new Runnable() {
				@Override
				public void run() {
					btnFooterLeft.setEnabled(true);
					//OKボタン
					btnOK.setEnabled(true);
					//お話しなおし
					btnAgain.setEnabled(true);
				}
			});
		}
	}

	/**
	 * フッターボタン左の設定とクリックリスナー
	 */
	private void setOnClickListenerFooterLeft() {
		// Each button setter runs in the same order: attach the shared relative layout, set the
		// subtitle and the enabled and disabled images, then disable the button so it stays inert
		// until updateTime enables it.
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnFooterLeft);
		// 相対レイアウトのセット
		btn.setLayout(super.getRelativeRayout());
		//タイトルのセット
		btn.setSubTitle(getString(R.string.subtitle_btn_exit));
		//画像のセット
		btn.setResidEnabled(R.drawable.footerbotton_exit);
		btn.setResidDisabled(R.drawable.footerbottondown_exit);
		//ボタン無効表示
		btn.setEnabled(false);
		//クリックリスナー
		btn.setOnClickListener(new View.OnClickListener() {
			//クリックリスナー
			@Override
			public void onClick(View v) {
				//設定画面表示中のクリックは無効とする
				if (isShowSettingsView()) {
					// Swallows the click while the settings view inflated in createActivity is
					// visible.
					return;
				}
				ComVC_Again.super.topMenuWithBtn(btn);	
			}
		});
	}

	/**
	 * OKボタンの設定とクリックリスナー
	 */
	private void setOnClickListenerBtnOK() {
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnOK);
		// 相対レイアウトのセット
		btn.setLayout(super.getRelativeRayout());
		//タイトルのセット
		btn.setSubTitle(getString(R.string.subtitle_btn_ok));
		//画像のセット
		btn.setResidEnabled(R.drawable.botton_ok);
		btn.setResidDisabled(R.drawable.bottondown_ok);
		//ボタン無効表示
		btn.setEnabled(false);
		//クリックリスナー
		btn.setOnClickListener(new View.OnClickListener() {
			/** クリックリスナー */
			@Override
			public void onClick(View v) {
				//設定画面表示中のクリックは無効とする
				if (isShowSettingsView()) {
					return;
				}
				// Sends "1" through the parent first, then lets the subclass pick the next view.
				ComVC_Again.super.sendNumbers("1", btn, true);
				tranNextView();
			}
		});
	}

	/**
	 * お話しなおしボタンの設定とクリックリスナー
	 */
	private void setOnClickListenerBtnAgain() {
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnAgain);
		// 相対レイアウトのセット
		btn.setLayout(super.getRelativeRayout());
		//タイトルのセット
		btn.setSubTitle(getString(R.string.subtitle_btn_again));
		//画像のセット
		btn.setResidEnabled(R.drawable.botton_again);
		btn.setResidDisabled(R.drawable.bottondown_again);
		//ボタン無効表示
		btn.setEnabled(false);
		//クリックリスナー
		btn.setOnClickListener(new View.OnClickListener() {
			/** クリックリスナー */
			@Override
			public void onClick(View v) {
				//設定画面表示中のクリックは無効とする
				if (isShowSettingsView()) {
					return;
				}
				// Sends "2", then calls the parent's preViewDelayed with 1L instead of a subclass
				// transition.
				ComVC_Again.super.sendNumbers("2", btn, true);
				ComVC_Again.super.preViewDelayed(1L);
			}
		});
	}
}
