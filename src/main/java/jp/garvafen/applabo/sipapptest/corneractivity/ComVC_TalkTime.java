/*
 * Shows the elapsed call time as HH:MM:SS and hosts four buttons whose looks and actions come from
 * a subclass. For each button, createActivity calls the subclass's styling hook and disables the
 * button. It then routes clicks to the matching action hook unless the settings view is open.
 * updateTime formats the parent's startTime seconds and posts the text update to the UI thread. It
 * then runs the parent's own update.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public abstract class ComVC_TalkTime extends ParentConerActivity {

	// 画面定数を定義
	private static final String TAG_NAME            = "ComVC_TalkTime";	// ログ用タグ名

	// ハンドラ
	private Handler		handler = new Handler();		// UI Thread を操作する場合に使用

	public ComVC_TalkTime() {
		super();
	}

	@Override
	protected void createActivity() {
		super.createActivity();
		setContentView(R.layout.com_activity_talktime);
		super.setLayoutView(getWindow().getDecorView());

		ImageView imageViewIcon = (ImageView)findViewById(R.id.imageViewTaketime);
		imageViewIcon.setImageResource(R.drawable.startup_time);

		setOnClickListenerFooterLeft();					// ボタンレイアウト設定用
		setOnClickListenerFooterRight();				// ボタンレイアウト設定用
		setOnClickListenerGenreLeft();					// ボタンレイアウト設定用
		setOnClickListenerGenreRight();					// ボタンレイアウト設定用
		setSettingsView();
	}

	/**
	 * Adds nothing to the parent's initialisation; unlike the transfer-date screen, it starts no
	 * talk timer here.
	 */
	@Override
	protected void initializeView() {
		super.initializeView();
	}

	@Override
	protected void updateTime() {
		// startTime is in seconds: 3725 gives 01:02:05, and hours do not wrap, so 90000 gives
		// 25:00:00.
		int hour = this.startTime / 3600;
		int min  = this.startTime / 60 % 60;
		int sec  = this.startTime % 60;
		final String talkTime = String.format("%02d:%02d:%02d", hour, min, sec);

		// UIスレッドを使って画面表示 --> timerのスレッドと違う場所で表示を行う場合必須
		handler.post(new Runnable() {
			public void run() {
				TextView textView = (TextView)ComVC_TalkTime.this.findViewById(R.id.textTalkTime);
				textView.setText(talkTime);
			}
		});
		// The parent's update runs once the text is posted, not once it is shown.
		super.updateTime();
	}

	private void setOnClickListenerFooterLeft() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnFooterLeft);
		btn.setLayout(super.getRelativeRayout());
		setFooterLeft(btn);
		// Disabled right after the subclass styles it; nothing in this class enables it again.
		btn.setEnabled(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (ComVC_TalkTime.this.isShowSettingsView()) {
					return;
				}
				ComVC_TalkTime.this.onFooterLeft(btn);
			}
		});
	}
	/**
	 * Subclasses set the left footer button's look here and handle its clicks in onFooterLeft; the
	 * other three buttons follow the same pair of hooks.
	 */
	protected abstract void setFooterLeft(OriginalBtn btn);
	protected abstract void onFooterLeft(OriginalBtn btn);

	private void setOnClickListenerFooterRight() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnFooterRight);
		btn.setLayout(super.getRelativeRayout());
		setFooterRight(btn);
		btn.setEnabled(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (ComVC_TalkTime.this.isShowSettingsView()) {
					return;
				}
				ComVC_TalkTime.this.onFooterRight(btn);
			}
		});
	}
	/**
	 * Look and click handling for the right footer button.
	 */
	protected abstract void setFooterRight(OriginalBtn btn);
	protected abstract void onFooterRight(OriginalBtn btn);

	private void setOnClickListenerGenreLeft() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnGenreLeft);
		btn.setLayout(super.getRelativeRayout());
		setGenreLeft(btn);
		btn.setEnabled(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (ComVC_TalkTime.this.isShowSettingsView()) {
					return;
				}
				ComVC_TalkTime.this.onGenreLeft(btn);
			}
		});
	}
	/**
	 * Look and click handling for the left genre button.
	 */
	protected abstract void setGenreLeft(OriginalBtn btn);
	protected abstract void onGenreLeft(OriginalBtn btn);

	private void setOnClickListenerGenreRight() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnGenreRight);
		btn.setLayout(super.getRelativeRayout());
		setGenreRight(btn);
		btn.setEnabled(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (ComVC_TalkTime.this.isShowSettingsView()) {
					return;
				}
				ComVC_TalkTime.this.onGenreRight(btn);
			}
		});
	}
	/**
	 * Look and click handling for the right genre button.
	 */
	protected abstract void setGenreRight(OriginalBtn btn);
	protected abstract void onGenreRight(OriginalBtn btn);
}
