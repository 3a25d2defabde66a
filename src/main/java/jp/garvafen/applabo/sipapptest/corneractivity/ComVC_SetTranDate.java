/*
 * Lets the caller pick a transfer hour from 0 to 23 and sends it through sendNumbers with a
 * trailing '#'. createActivity sets the default to the hour one hour from now. It then wires the
 * exit, transfer-time and decide buttons and the hour picker, which all share selectedStr as the
 * chosen two-digit hour. The buttons start disabled, and updateTime keeps them disabled while the
 * parent's startTime is at most 3, then enables them at 4. The transfer-time button toggles
 * between the picker and a text showing the chosen hour. The decide button sends the hour and
 * moves on through tranNextView.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public abstract class ComVC_SetTranDate extends ParentConerActivity {

	// ハンドラ
	private Handler		handler = new Handler();	// UI Thread を操作する場合に使用

	// 画面部品
	private OriginalBtn		btnSetTran;
	private TextView		textTranTime;
	private NumberPicker	numPicker;
	/**
	 * Chosen hour as a two-digit string, for example "07"; read by the transfer-time toggle and
	 * the decide button.
	 */
	private String			selectedStr;

	public ComVC_SetTranDate() {
		super();
	}

	@Override
	protected void createActivity() {
		super.createActivity();
		setContentView(R.layout.com_activity_settrandate);
		super.setLayoutView(getWindow().getDecorView());

		ImageView imageViewIcon = (ImageView)findViewById(R.id.imageViewIcon);
		imageViewIcon.setImageResource(R.drawable.status_forwardtime);

		// デフォルト表示時間を現在時刻から1Hだけ先に設定
		long now = System.currentTimeMillis();
		// One hour ahead, formatted as a two-digit 24-hour value: at 14:30 this gives "15", and at
		// 23:10 it gives "00".
		long nowForAdd1H = now + 3600*1000;
		SimpleDateFormat sdf = new SimpleDateFormat("HH");
		String nowHour = sdf.format(new Date(nowForAdd1H));

		textTranTime = (TextView)findViewById(R.id.textTranTime);
		textTranTime.setText(nowHour + "時");
		textTranTime.setVisibility(View.INVISIBLE);	// 初期状態ではtextTranTimeは非表示にしておく
		textTranTime.setEnabled(false);								// 転送時刻が選択されていないので無効にしておく
		// Must be set before setOnClickListenerNumPicker runs, because that method parses it for
		// the picker's starting value.
		this.selectedStr = nowHour;

		setOnClickListenerFooterLeft();
		setOnClickListenerSetTran();
		setOnClickListenerDecide();
		setOnClickListenerNumPicker();
		setSettingsView();

		super.setSwipeGestureInfo(true, true); // フリック処理用初期化
	}

	@Override
	protected void initializeView() {
		super.initializeView();

		// 通話開始の経過時間表示用のtimer実行
		startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {
		super.updateTime();
		final OriginalBtn btnFooterLeft = (OriginalBtn)findViewById(R.id.btnFooterLeft);
		final OriginalBtn btnSetTran = (OriginalBtn)findViewById(R.id.btnSetTran);
		final OriginalBtn btnDecide = (OriginalBtn)findViewById(R.id.btnDecide);

		// 通話開始3秒以内はボタンを押下させず、4秒経過した段階でボタンを押下可能にする。
		if (startTime <= 3) {
			// Posts only while some button is still enabled, so the later ticks up to 3 add
			// nothing to the UI queue.
			if (btnFooterLeft.isEnabled() || btnSetTran.isEnabled() || btnDecide.isEnabled()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						btnFooterLeft.setEnabled(false);
						btnSetTran.setEnabled(false);
						btnDecide.setEnabled(false);
					}
				});
			}
		} else if (startTime == 4) {
			// 4秒後に有効にする。
			handler.post(new Runnable() {
				// Only the tick where startTime equals 4 enables the buttons; later ticks leave
				// them as they are.
				public void run() {
					btnFooterLeft.setEnabled(true);
					btnSetTran.setEnabled(true);
					btnDecide.setEnabled(true);
				}
			});
		}
	}

	private void setOnClickListenerFooterLeft() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnFooterLeft);
		btn.setLayout(super.getRelativeRayout());
		btn.setSubTitle(getString(R.string.subtitle_btn_exit));
		btn.setResidEnabled(R.drawable.footerbotton_exit);
		btn.setResidDisabled(R.drawable.footerbottondown_exit);
		btn.setEnabled(false);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (ComVC_SetTranDate.this.isShowSettingsView()) {
					return;
				}
				// After the settings check, exit returns to the top menu.
				ComVC_SetTranDate.super.topMenuWithBtn(btn);
			}
		});
	}

	private void setOnClickListenerSetTran() {
		// 転送時刻ボタンの初期設定
		btnSetTran = (OriginalBtn)findViewById(R.id.btnSetTran);
		btnSetTran.setLayout(super.getRelativeRayout());
		btnSetTran.setSubTitle(getString(R.string.subtitle_btn_forwardtime));
		btnSetTran.setResidEnabled(R.drawable.botton_forwardtime);
		btnSetTran.setResidDisabled(R.drawable.bottondown_forwardtime);
		btnSetTran.setEnabled(false);

		btnSetTran.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (ComVC_SetTranDate.this.isShowSettingsView()) {
					return;
				}

				// 転送時刻エリアの表示状態切替
				if (ComVC_SetTranDate.this.numPicker.getVisibility() == View.VISIBLE) {
					// Hiding the picker shows the chosen hour, such as "07時"; showing it blanks
					// the text so only the picker shows the value.
					ComVC_SetTranDate.this.numPicker.setVisibility(View.INVISIBLE);
					ComVC_SetTranDate.this.textTranTime.setVisibility(View.VISIBLE);
					ComVC_SetTranDate.this.textTranTime.setText(selectedStr + "時");
				} else {
					ComVC_SetTranDate.this.numPicker.setVisibility(View.VISIBLE);
					ComVC_SetTranDate.this.textTranTime.setVisibility(View.VISIBLE);
					ComVC_SetTranDate.this.textTranTime.setText("");

					// 念のためnumPickerは一番上に移動しておく
					ComVC_SetTranDate.this.numPicker.bringToFront();
				}
			}
		});
	}

	private void setOnClickListenerDecide() {
		final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnDecide);
		btn.setLayout(super.getRelativeRayout());
		btn.setSubTitle(getString(R.string.subtitle_btn_decide));
		btn.setResidEnabled(R.drawable.botton_decide);
		btn.setResidDisabled(R.drawable.bottondown_decide);
		btn.setEnabled(false);

		// 決定ボタン押下で選択時刻を送信し次画面へ遷移する
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (ComVC_SetTranDate.this.isShowSettingsView()) {
					return;
				}
				// 選択した時刻の末尾に#を付ける
				String time = selectedStr + "#";
				// 番号を送信し、次画面へ遷移する
				ComVC_SetTranDate.super.sendNumbers(time, btn, true);
				// For hour 7 this sends "07#" and only then moves to the next screen.
				ComVC_SetTranDate.this.tranNextView();
			}
		});
	}

	private void setOnClickListenerNumPicker() {
		// 転送時刻の初期設定
		this.numPicker = (NumberPicker)findViewById(R.id.numPickerTranTime);
		// The range 0–23 matches the HH format, so the default hour always fits.
		numPicker.setMinValue(0);
		numPicker.setMaxValue(23);
		numPicker.setVisibility(View.INVISIBLE);
		numPicker.setEnabled(true);
		// Integer.valueOf drops the leading zero, so "05" becomes 5.
		numPicker.setValue(Integer.valueOf(selectedStr));

		// フォーカスの変更をなくす（見た目）
		numPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// Every change rewrites selectedStr, so the last value picked is what decide sends, even
		// after the picker is hidden; a newVal of 7 gives "07".
		numPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// 2桁ゼロ埋めの文字列で保持する
				ComVC_SetTranDate.this.selectedStr = String.format("%1$02d", newVal);
			}
		});
	}
}
