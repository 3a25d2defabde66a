package jp.garvafen.applabo.sipapptest.corneractivity;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * Abstract base for a call-duration screen with five buttons: footer left, footer right, upper,
 * middle and lower. createActivity inflates the layout and wires each button in the same four
 * steps. It attaches the parent's relative layout, calls the subclass's setX styling hook,
 * disables the button and installs a listener that forwards to onX. That listener is skipped while
 * the settings view is showing. updateTime converts the startTime seconds counter into HH:MM:SS
 * text, posts it to the screen through the handler and then calls the parent's updateTime.
 * Subclasses fill in ten abstract hooks, one styling hook and one click hook per button.
 */
public abstract class ComVC_TalkTime3Btn extends ParentConerActivity {

	// ロガー用タグ名
	private static final String TAG_NAME = "ComVC_TalkTime3Btn";

	// ハンドラー
	private Handler handler = new Handler();

	/**
	 * アクティビティ作成処理
	 */
	@Override
	protected void createActivity() {

		super.createActivity();

		// レイアウトの設定
		setContentView(R.layout.com_activity_talktime3btn);
		// Viewの作成
		setLayoutView(this.getWindow().getDecorView());

		((ImageView) findViewById(R.id.imageViewTaketime)).setImageResource(R.drawable.startup_time); // 通話時間

		// 左右ボタンの配置
		setOnClickListenerFooterLeft();
		setOnClickListenerFooterRight();

		setOnClickListenerUpper();
		setOnClickListenerMiddle();
		// Every button is left disabled by its setup method; enabling them is up to code outside
		// this class.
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
		// For example, startTime 59 gives "00:00:59" and 3600 gives "01:00:00"; hours keep growing
		// past 99.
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
		// Disabling comes after the styling hook, so a subclass cannot leave the button enabled
		// from setX.
		btn.setEnabled(false);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 設定Viewが表示中ならクリックしない
				if(ComVC_TalkTime3Btn.this.isShowSettingsView()) return;
				onFooterLeft(btn);
			}
		});
	}

	protected abstract void setFooterLeft(OriginalBtn btn);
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
				if(ComVC_TalkTime3Btn.this.isShowSettingsView()) return;
				onFooterRight(btn);
			}
		});
	}

	protected abstract void setFooterRight(OriginalBtn btn);
	protected abstract void onFooterRight(OriginalBtn btn);

	/**
	 * 上ボタンの配置
	 */
	private void setOnClickListenerUpper() {
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnUpper);
		btn.setLayout(super.getRelativeRayout());
		setUpper(btn);
		btn.setEnabled(false);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 設定Viewが表示中ならクリックしない
				if(ComVC_TalkTime3Btn.this.isShowSettingsView()) return;
				onUpper(btn);
			}
		});
	}

	/**
	 * Used only for appearance at creation; the click hook below is the one tied to user action.
	 */
	protected abstract void setUpper(OriginalBtn btn);
	/**
	 * Not reached while the settings view is visible, because the listener returns early.
	 */
	protected abstract void onUpper(OriginalBtn btn);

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
				if(ComVC_TalkTime3Btn.this.isShowSettingsView()) return;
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
				if(ComVC_TalkTime3Btn.this.isShowSettingsView()) return;
				onLower(btn);
			}
		});
	}

	protected abstract void setLower(OriginalBtn btn);
	protected abstract void onLower(OriginalBtn btn);

}
