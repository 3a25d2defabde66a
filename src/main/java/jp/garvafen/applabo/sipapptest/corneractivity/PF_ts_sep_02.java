/*
 * Calling screen reached from PF_ts_sep_01's upper button. On start it sends "#7" once per count
 * in viewingInfo, enables the footer-left and lower buttons and starts the timer. Timer ticks keep
 * the middle button disabled through count 5. Footer-right is hidden and ignored. The middle
 * button sends nothing and moves to PF_ts_sep_03, while the lower one sends "33" and schedules the
 * top menu.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public class PF_ts_sep_02 extends ComVC_TalkTime2Btn {

	/**
	 * Created with the activity; updateTime posts its button changes through it.
	 */
	private Handler handler = new Handler();

	protected void createActivity() {
		super.createActivity();

		((ImageView) findViewById(R.id.imageViewIcon))
				.setImageResource(R.drawable.status_calling);
		((TextView) findViewById(R.id.textViewTitle))
				.setText(R.string.titlePF_TS);

		setSwipeGestureInfo(false, true);
	}

	@Override
	protected void initializeView() {
		super.initializeView();

		// 送信済みDTMF数に応じて"#7"を送信する
		String sendWords = "";
		// Example: a count of 2 builds "#7#7".
		for (int i = 0; i < viewingInfo.getSendDtmfCnt(); i++) {
			sendWords += "#7";
		}
		super.sendNumbers(sendWords, null, true);

		((OriginalBtn) findViewById(R.id.btnFooterLeft)).setEnabled(true);
		((OriginalBtn) findViewById(R.id.btnLower)).setEnabled(true);

		// 初期化時も、常にタイマーは起動しておく
		startTalkTimeTimer(0);

	}

	@Override
	protected void updateTime() {
		super.updateTime();

		final OriginalBtn btnMiddle = (OriginalBtn) findViewById(R.id.btnMiddle);

		// Example: at 3 an enabled middle button is posted a disable, at 6 an enable, and after
		// that this method leaves it alone until onMiddle turns it off.
		if (startTime <= 5) {
			// 5秒以内の場合無効化
			if (btnMiddle.isEnabled()) {
				handler.post(new Runnable() {
					public void run() {
						btnMiddle.setEnabled(false);
					}
				});
			}
		} else if (startTime == 6) {
			// 5秒経った時点で有効化する
			handler.post(new Runnable() {
				public void run() {
					btnMiddle.setEnabled(true);
				}
			});
		}
	}

	@Override
	protected void setFooterLeft(final OriginalBtn btnFooterLeft) {
		btnFooterLeft.setSubTitle(getString(R.string.subtitle_btn_exit));
		btnFooterLeft.setResidEnabled(R.drawable.footerbotton_exit);
		btnFooterLeft.setResidDisabled(R.drawable.footerbottondown_exit);
	}

	@Override
	protected void setFooterRight(final OriginalBtn btnFooterRight) {
		// INVISIBLE keeps the button's layout space; onFooterRight is left empty to match.
		btnFooterRight.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void setMiddle(final OriginalBtn btnMiddle) {
		btnMiddle.setSubTitle(getString(R.string.subtitle_btn_cancel));
		btnMiddle.setResidEnabled(R.drawable.botton_cancel);
		btnMiddle.setResidDisabled(R.drawable.bottondown_cancel);
	}

	@Override
	protected void setLower(final OriginalBtn btnLower) {
		btnLower.setSubTitle(getString(R.string.subtitle_btn_ringoff));
		btnLower.setResidEnabled(R.drawable.botton_ringoff);
		btnLower.setResidDisabled(R.drawable.bottondown_ringoff);
	}

	@Override
	protected void onFooterLeft(final OriginalBtn btnFooterLeft) {
		super.topMenuWithBtn(btnFooterLeft);
	}

	@Override
	protected void onFooterRight(final OriginalBtn btnFooterRight) {
		// 使用しない
	}

	@Override
	protected void onMiddle(final OriginalBtn btnMiddle) {

		// Disabled before the delayed move, so it cannot be pressed again while this screen is
		// still shown.
		btnMiddle.setEnabled(false);

		// DTMF送信しないが、次の画面へ遷移
		tranNextView();
	}

	@Override
	protected void onLower(final OriginalBtn btnLower) {

		// DTMF送信
		super.sendNumbers("33", btnLower, true);

		// Same 1L delay and true flag as PF_ts_02's lower handler.
		topMenuDelayed(1L, true);
	}

	@Override
	protected void tranNextView() {
		Intent intent = new Intent(this, PF_ts_sep_03.class);
		super.nextViewDelayed(intent, 1L);

	}
}
