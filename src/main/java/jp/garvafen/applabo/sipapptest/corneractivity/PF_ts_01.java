/*
 * Runs a three-button screen whose timer ticks hand button timing to the base class, with each
 * button sending a tone string through sendNumbers. The upper button sends "7#7" and moves on to
 * PF_ts_02, which can come back here. The middle and lower buttons send their strings and stay,
 * switching the lower button on or off. The footer-right button counts a play and sends "#" when
 * viewingInfo allows next; otherwise it disables itself and schedules the top menu.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public class PF_ts_01 extends ComVC_3Btn {

	protected void createActivity() {
		super.createActivity();
		
		((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_profileplaying);
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titlePF_TS);
		
		// Passes the reverse of the flags PF_ts_02 gives setSwipeGestureInfo.
		setSwipeGestureInfo(true, false);
	}

	@Override
	protected void initializeView() {
		super.initializeView();
		// Started only after super.initializeView has finished, with 0 as its start value.
		startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {
		super.updateTime();
		
		// startTimeに沿い、ボタンの状態を制御する
		controlAllBtnsInUpdateTime(5);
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
	protected void setUpper(final OriginalBtn btnUpper) {
		btnUpper.setSubTitle(getString(R.string.subtitle_btn_call));
		btnUpper.setResidEnabled(R.drawable.botton_call);
		btnUpper.setResidDisabled(R.drawable.bottondown_call);
	}

	@Override
	protected void setMiddle(final OriginalBtn btnMiddle) {
		btnMiddle.setSubTitle(getString(R.string.subtitle_btn_replay));
		btnMiddle.setResidEnabled(R.drawable.botton_replay);
		btnMiddle.setResidDisabled(R.drawable.bottondown_replay);
	}

	@Override
	protected void setLower(final OriginalBtn btnLower) {
		btnLower.setSubTitle(getString(R.string.subtitle_btn_playclose));
		btnLower.setResidEnabled(R.drawable.botton_playclose);
		btnLower.setResidDisabled(R.drawable.bottondown_playclose);
	}

	@Override
	protected void onFooterLeft(final OriginalBtn btnFooterLeft) {
		super.topMenuWithBtn(btnFooterLeft);
	}

	@Override
	protected void onFooterRight(final OriginalBtn btnFooterRight) {

		// 下ボタンを有効化する
		chgStateBtnLower(true);
		// Each button is paired with a flag. The lower button's flag is read here, after
		// chgStateBtnLower(true), so it carries the true just set rather than its earlier state.
		enabledBtnsWithDelayTime(3,
				(OriginalBtn) findViewById(R.id.btnFooterRight), true,
				(OriginalBtn) findViewById(R.id.btnUpper), true,
				(OriginalBtn) findViewById(R.id.btnMiddle), true,
				(OriginalBtn) findViewById(R.id.btnLower),
				((OriginalBtn) findViewById(R.id.btnLower)).isEnabled());

		// When next is allowed, the play count is raised before "#" goes out. Otherwise the button
		// is disabled, and getEndShowTime is passed where other topMenuDelayed calls pass 1L.
		if (viewingInfo.isNextEnabled()) {
			// 再生回数をインクリメントする
			viewingInfo.incrementPlayedCnt(this);

			// DTMF送信
			super.sendNumbers("#", btnFooterRight, false);

		} else {
			// ボタンを無効化する
			btnFooterRight.setEnabled(false);
			// 終了時刻を過ぎているため、TOPメニューに移動する
			super.topMenuDelayed(viewingInfo.getEndShowTime(), false);
		}
	}

	@Override
	protected void onUpper(final OriginalBtn btnUpper) {
		// DTMF送信
		super.sendNumbers("7#7", btnUpper, true);

		// 次の画面へ遷移
		tranNextView();
	}

	@Override
	protected void onMiddle(final OriginalBtn btnMiddle) {

		// 下ボタンを有効化する
		chgStateBtnLower(true);
		enabledBtnsWithDelayTime(3,
				(OriginalBtn) findViewById(R.id.btnFooterRight), true,
				(OriginalBtn) findViewById(R.id.btnUpper), true,
				(OriginalBtn) findViewById(R.id.btnMiddle), true,
				(OriginalBtn) findViewById(R.id.btnLower),
				((OriginalBtn) findViewById(R.id.btnLower)).isEnabled());

		// DTMF送信
		super.sendNumbers("6#6", btnMiddle, false);
	}

	@Override
	protected void onLower(final OriginalBtn btnLower) {

		// 下ボタンを無効化する
		chgStateBtnLower(false);
		// Same pairing as onFooterRight, but the lower flag now reads the false just set, so only
		// the other three buttons are passed true.
		enabledBtnsWithDelayTime(3,
				(OriginalBtn) findViewById(R.id.btnFooterRight), true,
				(OriginalBtn) findViewById(R.id.btnUpper), true,
				(OriginalBtn) findViewById(R.id.btnMiddle), true,
				(OriginalBtn) findViewById(R.id.btnLower),
				((OriginalBtn) findViewById(R.id.btnLower)).isEnabled());

		// DTMF送信(レスポンスのみ)
		super.sendNumbers("#", btnLower, false);
	}

	@Override
	protected void tranNextView() {
		// Moves forward with a delay of 1L; PF_ts_02 returns here through preViewDelayed.
		Intent intent = new Intent(this, PF_ts_02.class);
		super.nextViewDelayed(intent, 1L);
	}

	/**
	 * 下ボタンの有効/無効を切り替える
	 * 
	 * @param enabled
	 *            True：有効化する、False：無効化する
	 */
	private void chgStateBtnLower(final boolean enabled) {
		// Must run before enabledBtnsWithDelayTime, because each caller passes that method this
		// button's isEnabled value.
		OriginalBtn btnLower = (OriginalBtn) findViewById(R.id.btnLower);
		btnLower.setEnabled(enabled);
	}

}
