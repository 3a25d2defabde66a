/*
 * Variant of PF_ts_01 that logs "!!!" under its tag on each method entry and adds a reconnect
 * path. initializeView checks that webrtc exists and is talking and schedules the top menu if not,
 * yet starts the timer either way. The upper button sends "7#7" and moves to PF_ts_sep_02. The
 * middle button sends "8#8" and the lower "#", each switching the lower button. Footer-right sends
 * nothing and opens PF_ts_sep_03, which leads back here through tranPlayingView.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public class PF_ts_sep_01 extends ComVC_3Btn {

	/**
	 * Tag for every LogUtil.i call in this class.
	 */
	private static final String TAG_NAME = "PF_ts_sep_01";

	protected void createActivity() {
		LogUtil.i(TAG_NAME, "!!!");

		super.createActivity();

		((ImageView) findViewById(R.id.imageViewIcon))
				.setImageResource(R.drawable.status_profileplaying);
		((TextView) findViewById(R.id.textViewTitle))
				.setText(R.string.titlePF_TS);

		setSwipeGestureInfo(true, false);
	}

	@Override
	protected void initializeView() {
		LogUtil.i(TAG_NAME, "!!!");

		super.initializeView();

		// 会話中であるか確認する
		if (webrtc == null || !webrtc.isTalking()) {
			// 会話中でないため、TOPに遷移する
			LogUtil.i(TAG_NAME, "会話中でない為、終了");
			topMenuDelayed(viewingInfo.getEndShowTime(), false);
		}

		// Runs on both paths of the check above.
		startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {
		LogUtil.i(TAG_NAME, "!!!");

		super.updateTime();

		// startTimeに沿い、ボタンの状態を制御する
		controlAllBtnsInUpdateTime(5);
	}

	@Override
	protected void setFooterLeft(final OriginalBtn btnFooterLeft) {
		LogUtil.i(TAG_NAME, "!!!");

		btnFooterLeft.setSubTitle(getString(R.string.subtitle_btn_exit));
		btnFooterLeft.setResidEnabled(R.drawable.footerbotton_exit);
		btnFooterLeft.setResidDisabled(R.drawable.footerbottondown_exit);
	}

	@Override
	protected void setFooterRight(final OriginalBtn btnFooterRight) {
		LogUtil.i(TAG_NAME, "!!!");

		btnFooterRight.setSubTitle(getString(R.string.subtitle_btn_next));
		btnFooterRight.setResidEnabled(R.drawable.footerbotton_next);
		btnFooterRight.setResidDisabled(R.drawable.footerbottondown_next);
	}

	@Override
	protected void setUpper(final OriginalBtn btnUpper) {
		LogUtil.i(TAG_NAME, "!!!");

		btnUpper.setSubTitle(getString(R.string.subtitle_btn_call));
		btnUpper.setResidEnabled(R.drawable.botton_call);
		btnUpper.setResidDisabled(R.drawable.bottondown_call);
	}

	@Override
	protected void setMiddle(final OriginalBtn btnMiddle) {
		LogUtil.i(TAG_NAME, "!!!");

		btnMiddle.setSubTitle(getString(R.string.subtitle_btn_replay));
		btnMiddle.setResidEnabled(R.drawable.botton_replay);
		btnMiddle.setResidDisabled(R.drawable.bottondown_replay);
	}

	@Override
	protected void setLower(final OriginalBtn btnLower) {
		LogUtil.i(TAG_NAME, "!!!");

		btnLower.setSubTitle(getString(R.string.subtitle_btn_playclose));
		btnLower.setResidEnabled(R.drawable.botton_playclose);
		btnLower.setResidDisabled(R.drawable.bottondown_playclose);
	}

	@Override
	protected void onFooterLeft(final OriginalBtn btnFooterLeft) {
		LogUtil.i(TAG_NAME, "!!!");

		super.topMenuWithBtn(btnFooterLeft);
	}

	@Override
	protected void onFooterRight(final OriginalBtn btnFooterRight) {
		LogUtil.i(TAG_NAME, "!!!");

		// 下ボタンを有効化する
		chgStateBtnLower(true);
		// The lower button's flag is read after chgStateBtnLower(true), so it is passed true along
		// with the other three.
		enabledBtnsWithDelayTime(3,
				(OriginalBtn) findViewById(R.id.btnFooterRight), true,
				(OriginalBtn) findViewById(R.id.btnUpper), true,
				(OriginalBtn) findViewById(R.id.btnMiddle), true,
				(OriginalBtn) findViewById(R.id.btnLower),
				((OriginalBtn) findViewById(R.id.btnLower)).isEnabled());

		// 再接続画面に遷移する
		tranReconnectView();

	}

	@Override
	protected void onUpper(final OriginalBtn btnUpper) {
		LogUtil.i(TAG_NAME, "!!!");

		// DTMF送信
		super.sendNumbers("7#7", btnUpper, true);

		// 次の画面へ遷移
		tranNextView();
	}

	@Override
	protected void onMiddle(final OriginalBtn btnMiddle) {
		LogUtil.i(TAG_NAME, "!!!");

		// 下ボタンを有効化する
		chgStateBtnLower(true);
		enabledBtnsWithDelayTime(3,
				(OriginalBtn) findViewById(R.id.btnFooterRight), true,
				(OriginalBtn) findViewById(R.id.btnUpper), true,
				(OriginalBtn) findViewById(R.id.btnMiddle), true,
				(OriginalBtn) findViewById(R.id.btnLower),
				((OriginalBtn) findViewById(R.id.btnLower)).isEnabled());

		// DTMF送信
		super.sendNumbers("8#8", btnMiddle, false);
	}

	@Override
	protected void onLower(final OriginalBtn btnLower) {
		LogUtil.i(TAG_NAME, "!!!");

		// 下ボタンを無効化する
		chgStateBtnLower(false);
		// After chgStateBtnLower(false) the lower flag reads false, so only the other three
		// buttons get true.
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
		LogUtil.i(TAG_NAME, "!!!");

		Intent intent = new Intent(this, PF_ts_sep_02.class);
		super.nextViewDelayed(intent, 1L);
	}

	/**
	 * 再接続画面に遷移する
	 */
	private void tranReconnectView() {
		LogUtil.i(TAG_NAME, "!!!");

		Intent intent = new Intent(this, PF_ts_sep_03.class);
		// Uses the same nextViewDelayed call and 1L delay as tranNextView; only the target class
		// differs.
		super.nextViewDelayed(intent, 1L);
	}

	/**
	 * 下ボタンの有効/無効を切り替える
	 * 
	 * @param enabled
	 *            True：有効化する、False：無効化する
	 */
	private void chgStateBtnLower(final boolean enabled) {
		LogUtil.i(TAG_NAME, "!!!");

		// Must run before enabledBtnsWithDelayTime, which is passed this button's isEnabled value.
		OriginalBtn btnLower = (OriginalBtn) findViewById(R.id.btnLower);
		btnLower.setEnabled(enabled);
	}
}
