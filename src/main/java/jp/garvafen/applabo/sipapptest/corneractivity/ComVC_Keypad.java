/*
 * Sets up the shared keypad screen. After the parent's createActivity, it inflates the keypad
 * layout and looks up the twelve digit and symbol keys, the call, quick and speaker buttons, and
 * the number text view. It passes each of these to an abstract setter. The setters carry all the
 * click behavior, so each subclass decides what a press does. Every digit and symbol key receives
 * the same TextView as its input buffer. initializeView starts the talk-time timer at 0, and
 * updateTime adds nothing beyond the parent.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.os.Handler;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * テンキーViewのControllerActivity基底クラス<br>
 * 複数コーナーで共通のクリックリスナーのみ定義する。
 *
 */
public abstract class ComVC_Keypad extends ParentConerActivity {

	/** 親タグ名 */
	@SuppressWarnings("unused")
	private static final String TAG_NAME = "ComVC_Keypad";

	/** 生成ハンドラ */
	private Handler handler;

	/**
	 * コンストラクタ
	 */
	public ComVC_Keypad() {
		handler = new Handler();
	}

	@Override
	protected void createActivity() {
		super.createActivity();

		//コンテントビューの設定
		setContentView(R.layout.activity_keypad);
		//レイアウトビューの設定
		setLayoutView(getWindow().getDecorView());
		// 入力表示
		final OriginalBtn key1 = (OriginalBtn) findViewById(R.id.keypad1ImageButton); // 1
		// These lookups come after setContentView, so findViewById resolves against the keypad
		// layout.
		final OriginalBtn key2 = (OriginalBtn) findViewById(R.id.keypad2ImageButton); // 2
		final OriginalBtn key3 = (OriginalBtn) findViewById(R.id.keypad3ImageButton); // 3
		final OriginalBtn key4 = (OriginalBtn) findViewById(R.id.keypad4ImageButton); // 4
		final OriginalBtn key5 = (OriginalBtn) findViewById(R.id.keypad5ImageButton); // 5
		final OriginalBtn key6 = (OriginalBtn) findViewById(R.id.keypad6ImageButton); // 6
		final OriginalBtn key7 = (OriginalBtn) findViewById(R.id.keypad7ImageButton); // 7
		final OriginalBtn key8 = (OriginalBtn) findViewById(R.id.keypad8ImageButton); // 8
		final OriginalBtn key9 = (OriginalBtn) findViewById(R.id.keypad9ImageButton); // 9
		final OriginalBtn key0 = (OriginalBtn) findViewById(R.id.keypad0ImageButton); // 0
		final OriginalBtn keysha = (OriginalBtn) findViewById(R.id.keypadsImageButton); // シャープ
		final OriginalBtn keykaku = (OriginalBtn) findViewById(R.id.keypadxImageButton); // アスタリスク
		final OriginalBtn keyCall = (OriginalBtn) findViewById(R.id.callImageButton); // 発信
		final OriginalBtn keyQuick = (OriginalBtn) findViewById(R.id.quickImageButton); // クイックキー
		// スピーカー
		final OriginalBtn btnSpeaker = (OriginalBtn) findViewById(R.id.speakerButton);
		//送信する番号表示
		final TextView numview = (TextView) findViewById(R.id.numberTextView);
		//クリックリスナー設定
		setOnClickKeypad(key0, KeypadType.zero, numview);
		// Each call binds one button to its KeypadType, and the sharp and asterisk keys go through
		// the same setter as the digits.
		setOnClickKeypad(key1, KeypadType.one, numview);
		setOnClickKeypad(key2, KeypadType.two, numview);
		setOnClickKeypad(key3, KeypadType.three, numview);
		setOnClickKeypad(key4, KeypadType.four, numview);
		setOnClickKeypad(key5, KeypadType.five, numview);
		setOnClickKeypad(key6, KeypadType.six, numview);
		setOnClickKeypad(key7, KeypadType.seven, numview);
		setOnClickKeypad(key8, KeypadType.eight, numview);
		setOnClickKeypad(key9, KeypadType.nine, numview);
		setOnClickKeypad(keysha, KeypadType.sharp, numview);
		setOnClickKeypad(keykaku, KeypadType.asterisk, numview);
		setOnClickCall(keyCall); // 発信ボタン
		setOnClickQuick(keyQuick); // クイックキーボタン
		// isSpeaker() is read once here, so the speaker setter receives the state as it was when
		// the screen was built.
		setOnClickSpeaker(btnSpeaker, isSpeaker()); // スピーカー
		//スワイプジェスチャー情報のセット
		setSwipeGestureInfo(true, true);
	}

	@Override
	protected void initializeView() {
		super.initializeView();

		//トークタイムタイマー
		startTalkTimeTimer(0);
	}

	/**
	 * Only calls the parent; unlike the button screens, it changes no button state per tick.
	 */
	@Override
	protected void updateTime() {
		super.updateTime();
	}

	/**
	 * 発信ボタンのクリックリスナー
	 * @param btn 発信ボタン
	 */
	protected abstract void setOnClickCall(OriginalBtn btn);

	/**
	 * キーパッドのクリックリスナー
	 * @param btn  キーパットボタン
	 * @param typ  キータイプ
	 * @param text 入力番号バッファ
	 */
	protected abstract void setOnClickKeypad(OriginalBtn btn, KeypadType typ, TextView text);

	/**
	 * 発信クイックキーボタン
	 * @param btn  クイックキーボタン
	 */
	protected abstract void setOnClickQuick(OriginalBtn btn);

	/**
	 * スピーカーONボタンのクリックリスナー
	 * @param btn  スピーカーONボタン
	 * @param flag スピーカー設定状態
	 */
	protected abstract void setOnClickSpeaker(OriginalBtn btn, boolean flag);

}
