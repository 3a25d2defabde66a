/*
 * First screen of the PF_den flow, at page marker 1 of 8, built on ComVC_3Btn. The timer starts
 * from 0, and every tick hands 5 to controlAllBtnsInUpdateTime. Footer right, middle and lower
 * each send digits without leaving the screen. Each of them first sets the lower button through
 * chgStateBtnLower and then reads that state back into the delayed re-enable. Only the upper
 * button moves on, to PF_den_02, and footer left exits to the top menu.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public class PF_den_01 extends ComVC_3Btn {

	@Override
	protected void createActivity() {
		super.createActivity();

		// タイトル名設定
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titlePFden);
		// アイコン画像読み込み
		((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_profileplaying);
		// ページコントロール画像読み込み
		addImageViewPageControl( (ImageView)findViewById(R.id.imageViewPagecontrol), 8, 1 );
		// ジェスチャ設定
		setSwipeGestureInfo(true, false);
	}

	@Override
	protected void initializeView() {
		super.initializeView();

		// タイマースタート
		startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {
		super.updateTime();
		controlAllBtnsInUpdateTime(5);
	}

	@Override
	protected void setFooterLeft(OriginalBtn btn) {
		// フッタボタン（左）
		btn.setSubTitle(getString(R.string.subtitle_btn_exit));
		btn.setResidEnabled(R.drawable.footerbotton_exit);
		btn.setResidDisabled(R.drawable.footerbottondown_exit);
	}

	@Override
	protected void setFooterRight(OriginalBtn btn) {
		// フッタボタン（右）
		btn.setSubTitle(getString(R.string.subtitle_btn_next));
		btn.setResidEnabled(R.drawable.footerbotton_next);
		btn.setResidDisabled(R.drawable.footerbottondown_next);
	}

	@Override
	protected void setUpper(OriginalBtn btn) {
		// ボタン（上）
		btn.setSubTitle(getString(R.string.subtitle_btn_message));
		btn.setResidEnabled(R.drawable.botton_message);
		btn.setResidDisabled(R.drawable.bottondown_message);
	}

	@Override
	protected void setMiddle(OriginalBtn btn) {
		// ボタン（中）
		btn.setSubTitle(getString(R.string.subtitle_btn_replay));
		btn.setResidEnabled(R.drawable.botton_replay);
		btn.setResidDisabled(R.drawable.bottondown_replay);
	}

	@Override
	protected void setLower(OriginalBtn btn) {
		// ボタン（下）
		btn.setSubTitle(getString(R.string.subtitle_btn_playclose));
		btn.setResidEnabled(R.drawable.botton_playclose);
		btn.setResidDisabled(R.drawable.bottondown_playclose);
	}

	@Override
	protected void onFooterLeft(OriginalBtn btn) {
		// フッタ（左Btn）が押下されたときの処理
		super.topMenuWithBtn(btn);
	}

	@Override
	protected void onFooterRight(OriginalBtn btn) {
		// フッタ（右Btn）が押下されたときの処理
		// 下ボタンを有効にする
		chgStateBtnLower(true);
		// The lower flag is read back from the button just after chgStateBtnLower(true), so it is
		// true here; footer right, upper and middle are passed true.
		enabledBtnsWithDelayTime(3, (OriginalBtn)findViewById(R.id.btnFooterRight), true,
				(OriginalBtn)findViewById(R.id.btnUpper), true, (OriginalBtn)findViewById(R.id.btnMiddle), true,
				(OriginalBtn)findViewById(R.id.btnLower), ((OriginalBtn)findViewById(R.id.btnLower)).isEnabled() );
		// Each footer right press counts one more play in viewingInfo before "#" is sent with
		// false as the third argument.
		viewingInfo.incrementPlayedCnt(this);
		super.sendNumbers("#", btn, false);
	}

	@Override
	protected void onUpper(OriginalBtn btn) {
		// ダイヤル"8#8"を送信する
		super.sendNumbers("8#8", btn, true);
		// 次の画面へタイマをかけて遷移する
		tranNextView();
	}

	@Override
	protected void onMiddle(OriginalBtn btn) {
		// 下ボタンを有効にする
		chgStateBtnLower(true);
		// Same read-back as in onFooterRight: the lower button was just enabled, so it is listed
		// as true.
		enabledBtnsWithDelayTime(3, (OriginalBtn)findViewById(R.id.btnFooterRight), true,
				(OriginalBtn)findViewById(R.id.btnUpper), true, (OriginalBtn)findViewById(R.id.btnMiddle), true,
				(OriginalBtn)findViewById(R.id.btnLower), ((OriginalBtn)findViewById(R.id.btnLower)).isEnabled() );
		super.sendNumbers("6#6", btn, false);
	}

	@Override
	protected void onLower(OriginalBtn btn) {
		// 下ボタンを無効にする
		chgStateBtnLower(false);
		// Here the button was just disabled, so the read-back gives false. For example, pressing
		// lower after middle flips the lower flag from true to false, while the other three stay
		// true.
		enabledBtnsWithDelayTime(3, (OriginalBtn)findViewById(R.id.btnFooterRight), true,
				(OriginalBtn)findViewById(R.id.btnUpper), true, (OriginalBtn)findViewById(R.id.btnMiddle), true,
				(OriginalBtn)findViewById(R.id.btnLower), ((OriginalBtn)findViewById(R.id.btnLower)).isEnabled() );
		super.sendNumbers("#", btn, false);
	}

	/**
	 * Only onUpper calls this; the other press handlers keep the user on this screen.
	 */
	@Override
	protected void tranNextView() {
		// 次の画面へタイマをかけて遷移する
		super.nextViewDelayed(new Intent(this, PF_den_02.class), 1L);
	}

	/**
	 * 下ボタンの有効・無効を切り替える
	 *
	 * @param flg true:有効  false:無効
	 */
	private void chgStateBtnLower(boolean flg) {
		((OriginalBtn)findViewById(R.id.btnLower)).setEnabled(flg);
	}

}
