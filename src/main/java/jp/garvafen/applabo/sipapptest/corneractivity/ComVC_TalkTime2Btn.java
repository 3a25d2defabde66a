/*
 * Abstract base for a call-duration screen with four buttons: footer left, footer right, middle
 * and lower. createActivity inflates the layout and then wires each button the same way. It
 * fetches the button, attaches the parent's relative layout, lets the subclass style it through
 * the matching setX hook, disables it, and installs a listener that forwards to the onX hook.
 * updateTime turns the startTime seconds counter into HH:MM:SS text, posts it to the screen
 * through the handler and then defers to the parent.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public abstract class ComVC_TalkTime2Btn extends ParentConerActivity {

	// ロガー用タグ名
	private static final String TAG_NAME = "ComVC_TalkTime2Btn";

	// ハンドラー
	private Handler handler = new Handler();

	/**
	 * アクティビティ作成処理
	 */
	@Override
	protected void createActivity() {

		super.createActivity();

		// レイアウトの設定
		setContentView(R.layout.com_activity_talktime2btn);
		// Viewの作成
		setLayoutView(this.getWindow().getDecorView());

		((ImageView) findViewById(R.id.imageViewTaketime)).setImageResource(R.drawable.startup_time); // 通話時間

		// 左右ボタンの配置
		setOnClickListenerFooterLeft();
		// All four buttons start disabled; nothing shown in this class enables them again.
		setOnClickListenerFooterRight();

		setOnClickListenerMiddle();
		setOnClickListenerLower();

		// 設定Viewの表示
		setSettingsView();

	}

	/**
	 * 初期処理
	 */
	@Override
	protected void initializeView() {
		super.initializeView();
	}

	/**
	 * タイマー定期処理
	 */
	@Override
	protected void updateTime() {

		int hour, min, sec;
		int time = startTime;
		hour = time / 3600;
		min = (time / 60) % 60;
		sec = time % 60;
		// Hours are not wrapped, so for example startTime 3725 gives 1, 2 and 5, shown as
		// "01:02:05", and 360000 gives "100:00:00".
		final String talkTime = String.format("%02d:%02d:%02d", hour, min, sec);
		// UI関係の為UIスレッドを使用
		handler.post(new Runnable() {
			@Override
			public void run() {
				TextView textView = (TextView) findViewById(R.id.textTalkTime); // 通話時間
				textView.setText(talkTime);
			}
		});

		super.updateTime();

	}

	/**
	 * 左ボタンの配置
	 */
	private void setOnClickListenerFooterLeft() {
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnFooterLeft);
		btn.setLayout(super.getRelativeRayout());
		setFooterLeft(btn);
		// Disabling after the hook overrides any enabled state the subclass set while styling the
		// button.
		btn.setEnabled(false);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 設定Viewが表示中ならクリックしない
				if(ComVC_TalkTime2Btn.this.isShowSettingsView()) return;
				onFooterLeft(btn);
			}
		});
	}

	/**
	 * Called once during createActivity, before the button is disabled and given its listener.
	 */
	protected abstract void setFooterLeft(OriginalBtn btn);
	/**
	 * Runs only for clicks made while the settings view is hidden.
	 */
	protected abstract void onFooterLeft(OriginalBtn btn);

	/**
	 * 右ボタンの配置
	 */
	private void setOnClickListenerFooterRight() {
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnFooterRight);
		btn.setLayout(super.getRelativeRayout());
		setFooterRight(btn);
		btn.setEnabled(false);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 設定Viewが表示中ならクリックしない
				if(ComVC_TalkTime2Btn.this.isShowSettingsView()) return;
				onFooterRight(btn);
			}
		});
	}

	protected abstract void setFooterRight(OriginalBtn btn);
	protected abstract void onFooterRight(OriginalBtn btn);

	/**
	 * 中ボタンの配置
	 */
	private void setOnClickListenerMiddle() {
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnMiddle);
		btn.setLayout(super.getRelativeRayout());
		setMiddle(btn);
		btn.setEnabled(false);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 設定Viewが表示中ならクリックしない
				if(ComVC_TalkTime2Btn.this.isShowSettingsView()) return;
				onMiddle(btn);
			}
		});
	}

	protected abstract void setMiddle(OriginalBtn btn);
	protected abstract void onMiddle(OriginalBtn btn);

	/**
	 * 下ボタンの配置
	 */
	private void setOnClickListenerLower() {
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnLower);
		btn.setLayout(super.getRelativeRayout());
		setLower(btn);
		btn.setEnabled(false);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 設定Viewが表示中ならクリックしない
				if(ComVC_TalkTime2Btn.this.isShowSettingsView()) return;
				onLower(btn);
			}
		});
	}

	protected abstract void setLower(OriginalBtn btn);
	protected abstract void onLower(OriginalBtn btn);

}
