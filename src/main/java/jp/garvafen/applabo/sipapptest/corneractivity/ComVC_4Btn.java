/*
 * Abstract base for corner screens with four central buttons plus left and right footer buttons.
 * createActivity inflates com_activity_btn4 and wires each button through a private step. That
 * step binds the button to the parent's relative layout, lets the subclass style it, disables it,
 * and forwards clicks to the subclass unless the settings view is open. Two helpers change the
 * enabled state of the buttons: one is driven by elapsed time against startTime, the other
 * disables chosen buttons and restores them after a delay. The time-driven helper posts its UI
 * changes to a shared Handler.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.os.Handler;
import android.view.View;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * ボタンが4つの共通クラス
 */
abstract public class ComVC_4Btn extends ParentConerActivity {

	/** ログ用タグ */
	private static final String TAG_NAME = "ComVC_4Btn";

	// UIスレッドへ処理を投稿するためのハンドラ
	private Handler handler = new Handler();

	// 1.初期化処理
	/* (非 Javadoc)
	 * @see jp.garvafen.applabo.sipapptest.corneractivity.ParentConerActivity#createActivity()
	 */
	@Override
	protected void createActivity() {
		super.createActivity();
		// setContentView has to come before the listener setup below, since every setup call finds
		// its button with findViewById.
		setContentView(R.layout.com_activity_btn4);

		// 下部のグレー部分ボタンの設定
		setLayoutView(getWindow().getDecorView());

		// 戻るボタンを押した時の処理
		setOnClickListenerFooterLeft();

		// 次へボタンを押した時の処理
		setOnClickListenerFooterRight();

		// 中央のボタンを押した時の処理
		setOnClickListenerBtn1();
		// The four central buttons are wired in order 1 to 4, each with its own pair of subclass
		// hooks.
		setOnClickListenerBtn2();
		setOnClickListenerBtn3();
		setOnClickListenerBtn4();

		// 設定画面の設定
		setSettingsView();
	}

	// 追加の初期化処理
	/* (非 Javadoc)
	 * @see jp.garvafen.applabo.sipapptest.corneractivity.ParentConerActivity#initializeView()
	 */
	@Override
	protected void initializeView() {
		super.initializeView();
	}

	/* (非 Javadoc)
	 * @see jp.garvafen.applabo.sipapptest.corneractivity.ParentConerActivity#updateTime()
	 */
	@Override
	protected void updateTime() {
		super.updateTime();
	}

	// 経過時間に応じて全ボタンの活性・非活性を切り替える
	protected void controlAllBtnsInUpdateTime(final int elapseTime) {

		final OriginalBtn btnFooterLeft = (OriginalBtn)findViewById(R.id.btnFooterLeft);
		final OriginalBtn btnFooterRight = (OriginalBtn)findViewById(R.id.btnFooterRight);
		final OriginalBtn btnBtn1 = (OriginalBtn)findViewById(R.id.btnBtn1);
		final OriginalBtn btnBtn2 = (OriginalBtn)findViewById(R.id.btnBtn2);
		final OriginalBtn btnBtn3 = (OriginalBtn)findViewById(R.id.btnBtn3);
		final OriginalBtn btnBtn4 = (OriginalBtn)findViewById(R.id.btnBtn4);

		// With startTime 5, an elapseTime of 4 posts enable-all, 5 or more posts disable-all, and
		// 3 or less does nothing.
		if(startTime <= elapseTime) {
			// A disable task is posted only while at least one of the six buttons is still
			// enabled, so repeated ticks after that post nothing.
			if(btnFooterLeft.isEnabled() || btnFooterRight.isEnabled() ||
					btnBtn1.isEnabled() || btnBtn2.isEnabled() ||
					btnBtn3.isEnabled() || btnBtn4.isEnabled()) {
				// Posting through the handler moves the view changes onto the handler's Looper
				// thread, whatever thread the caller runs on.
				handler.post(new Runnable() {
					@Override
					public void run() {
						btnFooterLeft.setEnabled(false);
						btnFooterRight.setEnabled(false);
						btnBtn1.setEnabled(false);
						btnBtn2.setEnabled(false);
						btnBtn3.setEnabled(false);
						btnBtn4.setEnabled(false);
					}
				});
			}
		} else if(startTime == elapseTime+1) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					btnFooterLeft.setEnabled(true);
					btnFooterRight.setEnabled(true);
					btnBtn1.setEnabled(true);
					btnBtn2.setEnabled(true);
					btnBtn3.setEnabled(true);
					btnBtn4.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Takes up to five buttons, each paired with the state it should have after the delay. The
	 * footer-left button is not included, and null buttons are skipped.
	 */
	protected void enabledBtnsWithDelayTime(
			int delay_time_seconds,
			final OriginalBtn btnFooterRight,
			final boolean enabledBtnFooterRightAfter,
			final OriginalBtn btnBtn1,
			final boolean enabledBtn1After,
			final OriginalBtn btnBtn2,
			final boolean enabledBtn2After,
			final OriginalBtn btnBtn3,
			final boolean enabledBtn3After,
			final OriginalBtn btnBtn4,
			final boolean enabledBtn4After)
	{
		// ｎ秒後にボタンの活性状態を切り替える
		if(null != btnFooterRight)	{ btnFooterRight.setEnabled(false); }
		// The central buttons are switched off at once along with footer-right, so none of them
		// can be pressed during the wait.
		if(null != btnBtn1)		{ btnBtn1.setEnabled(false); }
		if(null != btnBtn2)		{ btnBtn2.setEnabled(false); }
		if(null != btnBtn3)		{ btnBtn3.setEnabled(false); }
		if(null != btnBtn4)		{ btnBtn4.setEnabled(false); }
		// When it runs, each non-null button gets its own flag, so a button passed with false
		// stays off.
		Runnable delayedTask = new Runnable()
		{
			@Override
			public void run() {
				if(null != btnFooterRight)	{ btnFooterRight.setEnabled(enabledBtnFooterRightAfter); }
				if(null != btnBtn1)		{ btnBtn1.setEnabled(enabledBtn1After); }
				if(null != btnBtn2)		{ btnBtn2.setEnabled(enabledBtn2After); }
				if(null != btnBtn3)		{ btnBtn3.setEnabled(enabledBtn3After); }
				if(null != btnBtn4)		{ btnBtn4.setEnabled(enabledBtn4After); }
			}
		};
		// A Handler made with no arguments binds to the calling thread's Looper. The seconds are
		// multiplied by 1000, so 2 becomes 2000 ms.
		Handler handler = new Handler();
		handler.postDelayed(delayedTask, delay_time_seconds*1000);
	}

	// ---------------------------------
	// 以下に主要メソッドを実装する(START)
	// ---------------------------------

	// 左下
	private void setOnClickListenerFooterLeft() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnFooterLeft);
		btn.setLayout(super.getRelativeRayout());
		setFooterLeft(btn);
		// The button is disabled after setFooterLeft, so every button starts off whatever the
		// subclass hook did.
		btn.setEnabled(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// プラス画面展開中は処理を行わない
				if(isShowSettingsView()) {
					return;
				}

				// 各コーナー毎に処理する
				onFooterLeft(btn);
			}
		});
	}
	/**
	 * Subclass hook that styles or labels the button before it is disabled.
	 */
	abstract protected void setFooterLeft(OriginalBtn btn);
	abstract protected void onFooterLeft(OriginalBtn btn);

	// 右下
	private void setOnClickListenerFooterRight() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnFooterRight);
		btn.setLayout(super.getRelativeRayout());
		setFooterRight(btn);
		btn.setEnabled(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// プラス画面展開中は処理を行わない
				if(isShowSettingsView()) {
					return;
				}

				// 各コーナー毎に処理する
				onFooterRight(btn);
			}
		});
	}
	abstract protected void setFooterRight(OriginalBtn btn);
	abstract protected void onFooterRight(OriginalBtn btn);


	/**
	 * Central buttons follow the same order as the footer ones: layout, subclass hook, disable,
	 * then click listener.
	 */
	private void setOnClickListenerBtn1() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnBtn1);
		btn.setLayout(super.getRelativeRayout());
		setBtn1(btn);
		btn.setEnabled(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// プラス画面展開中は処理を行わない
				if(isShowSettingsView()) {
					return;
				}

				// 各コーナ毎に処理する
				onBtn1(btn);
			}
		});
	}
	abstract protected void setBtn1(OriginalBtn btn);
	abstract protected void onBtn1(OriginalBtn btn);

	/**
	 * Button 2, wired exactly like button 1.
	 */
	private void setOnClickListenerBtn2() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnBtn2);
		btn.setLayout(super.getRelativeRayout());
		setBtn2(btn);
		btn.setEnabled(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// プラス画面展開中は処理を行わない
				if(isShowSettingsView()) {
					return;
				}

				// 各コーナ毎に処理する
				onBtn2(btn);
			}
		});
	}
	abstract protected void setBtn2(OriginalBtn btn);
	abstract protected void onBtn2(OriginalBtn btn);

	/**
	 * Button 3, wired exactly like button 1.
	 */
	private void setOnClickListenerBtn3() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnBtn3);
		btn.setLayout(super.getRelativeRayout());
		setBtn3(btn);
		btn.setEnabled(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// プラス画面展開中は処理を行わない
				if(isShowSettingsView()) {
					return;
				}

				// 各コーナ毎に処理する
				onBtn3(btn);
			}
		});
	}
	abstract protected void setBtn3(OriginalBtn btn);
	abstract protected void onBtn3(OriginalBtn btn);

	/**
	 * Button 4, the last one wired; its hooks below complete the set a subclass must implement.
	 */
	private void setOnClickListenerBtn4() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnBtn4);
		btn.setLayout(super.getRelativeRayout());
		setBtn4(btn);
		btn.setEnabled(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// プラス画面展開中は処理を行わない
				if(isShowSettingsView()) {
					return;
				}

				// 各コーナ毎に処理する
				onBtn4(btn);
			}
		});
	}
	abstract protected void setBtn4(OriginalBtn btn);
	abstract protected void onBtn4(OriginalBtn btn);

	// ---------------------------------
	// 以下に主要メソッドを実装する(END)
	// ---------------------------------

}
