package jp.garvafen.applabo.sipapptest.corneractivity;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * Keypad screen during a call. It starts the talk timer at zero. Each key press appends that key's
 * DTMF code to dialNumbersStr, shows the whole string and sends the code. The speaker button
 * toggles through setSpeaker, and the call and quick buttons each ask for confirmation first. On
 * confirmation the call button returns to the top menu and the quick button sends "p".
 */
public class Keypad_01 extends ComVC_Keypad {
	@Override
	protected void createActivity() {
		super.createActivity();
	}

	@Override
	protected void initializeView() {
		super.initializeView();
		// 通話時間を表示
		super.startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {
		super.updateTime();
	}

	@Override
	protected void tranNextView() {
		// 遷移なし
	}

	// ダイヤル番号
	private String dialNumbersStr = "";

	@Override
	protected void setOnClickSpeaker(OriginalBtn btn, boolean enabled) {
		// スピーカボタンの初期値
		setSpeakerButtonImage(btn, enabled);
		// クリック処理
		btn.setOnClickListener(v -> {
			// The value setSpeaker returns picks the icon, keeping the image in step with the new
			// speaker state.
			setSpeakerButtonImage(btn, super.setSpeaker());
		});

	}

	@Override
	protected void setOnClickKeypad(OriginalBtn btn, KeypadType type, TextView textDial) {
		btn.setOnClickListener(v -> {
			// Appending before the display update means the text already includes the key just
			// pressed.
			dialNumbersStr += type.getDtmf();
			setTextDialNumber();
			sendNumbers(type.getDtmf(), btn, true, 1L);
		});
	}

	@Override
	protected void setOnClickCall(OriginalBtn btn) {
		btn.setOnClickListener(v -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("通話を終了してサイトへ戻りますか？");
			// Only the positive choice acts; dismissing or choosing to continue leaves the call
			// running.
			builder.setPositiveButton("終了する", (d, w) -> {
				topMenuWithBtn(btn);
			});
			builder.setNegativeButton("通話を続ける", (d, w) -> {
				// 処理なし
			});
			builder.show();
		});
	}

	@Override
	protected void setOnClickQuick(OriginalBtn btn) {
		btn.setOnClickListener(v -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("他の女性とお話しますか？");
			builder.setPositiveButton("通話を終了して\n他の女性を探す", (d, w) -> {
				sendNumbers("p", btn, true, 1L);
			});
			builder.setNegativeButton("通話を続ける", (d, w) -> {
				// 処理なし
			});
			builder.show();
		});
	}

	/**
	 * ダイヤル番号表示処理
	 */
	private void setTextDialNumber() {
		// ダイヤル番号表示
		TextView textView = (TextView) findViewById(R.id.numberTextView);
		textView.setText(dialNumbersStr);
	}

	/**
	 * スピーカボタンイメージ変更処理
	 */
	private void setSpeakerButtonImage(OriginalBtn btn, boolean enable) {
		// true shows the speaker-on icon and false the speaker-off icon.
		if (enable) {
			btn.setImageResource(R.drawable.icon_speaker_on);
		} else {
			btn.setImageResource(R.drawable.icon_speaker_off);
		}
	}

}
