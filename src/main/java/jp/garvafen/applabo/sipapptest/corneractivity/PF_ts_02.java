/*
 * Second screen of the PF_ts pair, reached from PF_ts_01's upper button. On start it sends "#7"
 * once per count held in viewingInfo, enables three buttons and starts the timer, whose ticks keep
 * footer-right disabled through count 10. Footer-right and middle each count a play, send a string
 * and go back, or disable themselves and schedule the top menu when next is not allowed. The lower
 * button sends "33" and schedules the top menu. tranNextView is empty, so this screen never moves
 * forward by itself.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public class PF_ts_02 extends ComVC_TalkTime2Btn {

	/**
	 * Created along with the activity, so runnables posted from updateTime run on the handler's
	 * thread rather than the caller's.
	 */
	private Handler handler = new Handler();
	
	protected void createActivity() {
		super.createActivity();
		
		((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_calling);
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titlePF_TS);

		setSwipeGestureInfo(false, true);
	}

	@Override
	protected void initializeView() {
		super.initializeView();

		// 送信済みDTMF数に応じて"#7"を送信する
		String sendWords = "";
		// Example: a count of 3 builds "#7#7#7", and a count of 0 adds no pairs. The count is read
		// again on each pass of the loop.
		for (int i = 0; i < viewingInfo.getSendDtmfCnt(); i++) {
			sendWords += "#7";
		}
		// Null is passed because no button started this send.
		super.sendNumbers(sendWords, null, true);

		((OriginalBtn)findViewById(R.id.btnFooterLeft)).setEnabled(true);
		((OriginalBtn)findViewById(R.id.btnMiddle)).setEnabled(true);
		((OriginalBtn)findViewById(R.id.btnLower)).setEnabled(true);
		
		// 初期化時も、常にタイマーは起動しておく
		startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {
		super.updateTime();
		
		final OriginalBtn btnFooterRight = (OriginalBtn) findViewById(R.id.btnFooterRight);
		
		// Example: at 4 an enabled button is posted a disable, at 11 it is posted an enable, and
		// from 12 on neither branch runs, so the button keeps its last state.
		if (startTime <= 10) {
			// 10秒以内の場合無効化
			if (btnFooterRight.isEnabled()) {
				// The isEnabled check keeps this branch from posting again on each tick once the
				// button reads disabled.
				handler.post(new Runnable() {
					public void run() {
						btnFooterRight.setEnabled(false);
					}
				});
			}
		} else if (startTime == 11) {
			// 10秒経った時点で有効化する
			handler.post(new Runnable() {
				public void run() {
					btnFooterRight.setEnabled(true);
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
		btnFooterRight.setSubTitle(getString(R.string.subtitle_btn_next));
		btnFooterRight.setResidEnabled(R.drawable.footerbotton_next);
		btnFooterRight.setResidDisabled(R.drawable.footerbottondown_next);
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

		if (viewingInfo.isNextEnabled()) {
			// 再生回数をインクリメントする
			viewingInfo.incrementPlayedCnt(this);

			// DTMF送信
			super.sendNumbers("#", btnFooterRight, true);

			// 前の画面に遷移する
			super.preViewDelayed(1L);

		} else {
			// ボタンを無効化する
			btnFooterRight.setEnabled(false);
			// 終了時刻を過ぎているため、TOPメニューに移動する
			super.topMenuDelayed(viewingInfo.getEndShowTime(), false);
		}
	}

	@Override
	protected void onMiddle(final OriginalBtn btnMiddle) {

		if (viewingInfo.isNextEnabled()) {
			// 再生回数をインクリメントする
			viewingInfo.incrementPlayedCnt(this);

			// DTMF送信
			super.sendNumbers("**", btnMiddle, true);

			// 前の画面に遷移する
			super.preViewDelayed(1L);

		} else {
			// ボタンを無効化する
			btnMiddle.setEnabled(false);
			// 終了時刻を過ぎているため、TOPメニューに移動する
			super.topMenuDelayed(viewingInfo.getEndShowTime(), false);
		}
	}

	@Override
	protected void onLower(final OriginalBtn btnLower) {

		// DTMF送信
		super.sendNumbers("33", btnLower, true);
		
		topMenuDelayed(1L, true);
	}

	@Override
	protected void tranNextView() {
		// 処理しない
	}
}
