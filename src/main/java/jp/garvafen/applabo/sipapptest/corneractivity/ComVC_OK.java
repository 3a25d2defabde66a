/*
 * Builds a two-button confirmation screen with exit and OK buttons, both starting disabled, plus a
 * message and icon image. initializeView starts the talk-time timer at 0. updateTime keeps both
 * buttons disabled while the inherited startTime is 3 or less and enables them when it equals 4.
 * Clicks are dropped while the settings view is shown. OK sends "1" and hands off to the
 * subclass's tranNextView, and exit calls topMenuWithBtn.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * 確認ViewのControllerActivity基底クラス
 *
 */
public abstract class ComVC_OK extends ParentConerActivity {

	/** 親タグ名 */
	@SuppressWarnings("unused")
	private static final String TAG_NAME = "ComVC_OK";
	
	/** 生成ハンドラ */
	private Handler handler;

	/**
	 * コンストラクタ
	 */
	public ComVC_OK() {
		// Bound to the constructing thread's Looper; updateTime posts its button state changes
		// here.
		handler = new Handler();
	}

	@Override
	protected void createActivity() {
		super.createActivity();

		//コンテントビューの設定
		setContentView(R.layout.com_activity_ok);
		//レイアウトビューの設定
		setLayoutView(getWindow().getDecorView());
		//メッセージ
		((ImageView) findViewById(R.id.imageViewMsg)).setImageResource(R.drawable.caution_forwardcheck);
		//アイコン
		((ImageView) findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_forwardcheck);
		//フッターボタン左
		setOnClickListenerFooterLeft();
		//OKボタン
		setOnClickListenerBtnOK();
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
		//ボタン状態更新
		if (startTime <= 3) {
			// Posts only if a button is still enabled, so no runnable is queued on every low-range
			// tick. For example, at startTime 2 with both buttons already disabled, nothing is
			// posted.
			if (btnFooterLeft.isEnabled() || btnOK.isEnabled()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						//フッターボタン左
						btnFooterLeft.setEnabled(false);
						//OKボタン
						btnOK.setEnabled(false);
					}
				});
			}
		} else if (startTime == 4) {
			// Runs on a tick where startTime equals 4. Above 4 neither branch matches, so the
			// enabled state set here stays.
			handler.post(new Runnable() {
				@Override
				public void run() {
					btnFooterLeft.setEnabled(true);
					//OKボタン
					btnOK.setEnabled(true);
				}
			});
		}
	}

	/**
	 * フッターボタン左の設定とクリックリスナー
	 */
	private void setOnClickListenerFooterLeft() {
		// The button is disabled at the end of setup, so exit cannot be used before updateTime
		// enables it.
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
					return;
				}
				ComVC_OK.super.topMenuWithBtn(btn);	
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
				// "1" is sent before the subclass transition runs.
				ComVC_OK.super.sendNumbers("1", btn, true);
				tranNextView();
			}
		});
	}
}
