/*
 * Abstract base for corner screens with upper, middle and lower buttons plus left and right footer
 * buttons. createActivity inflates com_activity_btn3 and wires each button through a private step.
 * That step binds the button to the parent's relative layout, lets the subclass style it through
 * its set hook, disables it, and sends clicks to the subclass's on hook unless the settings view
 * is open. Subclasses also get two enabling helpers: one compares elapsed time with startTime, the
 * other disables chosen buttons and restores them after a delay.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.os.Handler;
import android.view.View;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * ボタンが3つの共通クラス
 */
abstract public class ComVC_3Btn extends ParentConerActivity {

	/** ログ用タグ */
	private static final String TAG_NAME = "ComVC_3Btns";

	// UIスレッドへ処理を投稿するためのハンドラ
	private Handler handler = new Handler();

	// 1.初期化処理
	/* (非 Javadoc)
	 * @see jp.garvafen.applabo.sipapptest.corneractivity.ParentConerActivity#createActivity()
	 */
	@Override
	protected void createActivity() {
		super.createActivity();
		// The layout must be set before the listener setup calls below, because each one finds its
		// button with findViewById.
		setContentView(R.layout.com_activity_btn3);

		// 下部のグレー部分ボタンの設定
		setLayoutView(getWindow().getDecorView());

		// 戻るボタンを押した時の処理
		setOnClickListenerFooterLeft();

		// 次へボタンを押した時の処理
		setOnClickListenerFooterRight();

		//ボタンを押した時の処理
		setOnClickListenerUpper();
		setOnClickListenerMiddle();
		setOnClickListenerLower();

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
		final OriginalBtn btnUpper = (OriginalBtn)findViewById(R.id.btnUpper);
		final OriginalBtn btnMiddle = (OriginalBtn)findViewById(R.id.btnMiddle);
		final OriginalBtn btnLower = (OriginalBtn)findViewById(R.id.btnLower);

		// With startTime 10, an elapseTime of 9 posts enable-all, 10 or more posts disable-all,
		// and values below 9 change nothing.
		if(startTime <= elapseTime) {
			// This check stops a new disable task from being posted on every tick once all five
			// buttons are already off.
			if(btnFooterLeft.isEnabled() || btnFooterRight.isEnabled() ||
					btnUpper.isEnabled() || btnMiddle.isEnabled() ||
					btnLower.isEnabled()) {
				// Changes go through the handler so they run on the thread of its Looper, whatever
				// thread calls this method.
				handler.post(new Runnable() {
					@Override
					public void run() {
						btnFooterLeft.setEnabled(false);
						btnFooterRight.setEnabled(false);
						btnUpper.setEnabled(false);
						btnMiddle.setEnabled(false);
						btnLower.setEnabled(false);
					}
				});
			}
		} else if(startTime == elapseTime+1) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					btnFooterLeft.setEnabled(true);
					btnFooterRight.setEnabled(true);
					btnUpper.setEnabled(true);
					btnMiddle.setEnabled(true);
					btnLower.setEnabled(true);
				}
			});
		}
	}

	/**
	 * The footer-left button is not a parameter and keeps its state. Any button passed as null is
	 * skipped both now and after the delay.
	 */
	protected void enabledBtnsWithDelayTime(
			int delay_time_seconds,
			final OriginalBtn btnFooterRight,
			final boolean enabledBtnFooterRightAfter,
			final OriginalBtn btnUpper,
			final boolean enabledBtnUpperAfter,
			final OriginalBtn btnMiddle,
			final boolean enabledBtnMiddleAfter,
			final OriginalBtn btnLower,
			final boolean enabledBtnLowerAfter)
	{
		// ｎ秒後にボタンの活性状態を切り替える
		if(null != btnFooterRight)	{ btnFooterRight.setEnabled(false); }
		if(null != btnUpper)		{ btnUpper.setEnabled(false); }
		if(null != btnMiddle)		{ btnMiddle.setEnabled(false); }
		if(null != btnLower)		{ btnLower.setEnabled(false); }
		// After the wait each button takes its own flag, so a button passed with false stays
		// disabled.
		Runnable delayedTask = new Runnable()
		{
			@Override
			public void run() {
				if(null != btnFooterRight)	{ btnFooterRight.setEnabled(enabledBtnFooterRightAfter); }
				if(null != btnUpper)		{ btnUpper.setEnabled(enabledBtnUpperAfter); }
				if(null != btnMiddle)		{ btnMiddle.setEnabled(enabledBtnMiddleAfter); }
				if(null != btnLower)		{ btnLower.setEnabled(enabledBtnLowerAfter); }
			}
		};
		// A Handler made with no arguments binds to the calling thread's Looper. The delay is
		// converted to milliseconds, so 3 seconds becomes 3000.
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
		// The button is disabled after the subclass hook, so it starts off whatever setFooterLeft
		// did; enabling is left to the helpers above or to subclass code.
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
	 * Subclass hook that styles the button before it is disabled and given its listener.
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
	 * Same setup order as the footer buttons: layout, subclass hook, disable, then listener.
	 */
	private void setOnClickListenerUpper() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnUpper);
		btn.setLayout(super.getRelativeRayout());
		setUpper(btn);
		btn.setEnabled(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// プラス画面展開中は処理を行わない
				if(isShowSettingsView()) {
					return;
				}

				// 各コーナ毎に処理する
				onUpper(btn);
			}
		});
	}
	abstract protected void setUpper(OriginalBtn btnUpper);
	abstract protected void onUpper(OriginalBtn btnUpper);

	/**
	 * Middle button, wired the same way as the upper one.
	 */
	private void setOnClickListenerMiddle() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnMiddle);
		btn.setLayout(super.getRelativeRayout());
		setMiddle(btn);
		btn.setEnabled(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// プラス画面展開中は処理を行わない
				if(isShowSettingsView()) {
					return;
				}

				// 各コーナ毎に処理する
				onMiddle(btn);
			}
		});
	}
	abstract protected void setMiddle(OriginalBtn btnMiddle);
	abstract protected void onMiddle(OriginalBtn btnMiddle);

	/**
	 * Lower button, wired the same way; its hooks below are the last ones a subclass must
	 * implement.
	 */
	private void setOnClickListenerLower() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnLower);
		btn.setLayout(super.getRelativeRayout());
		setLower(btn);
		btn.setEnabled(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// プラス画面展開中は処理を行わない
				if(isShowSettingsView()) {
					return;
				}

				// 各コーナ毎に処理する
				onLower(btn);
			}
		});
	}
	abstract protected void setLower(OriginalBtn btnLower);
	abstract protected void onLower(OriginalBtn btnLower);


	// ---------------------------------
	// 以下に主要メソッドを実装する(END)
	// ---------------------------------

}
