/*
 * Drives one step of the MB flow as a three-button screen. createActivity sets the title, the
 * status icon and page marker 3 of 8, initializeView starts the talk timer from 0, and each
 * updateTime tick hands 3 to controlAllBtnsInUpdateTime. The upper button sends "5#" and moves on
 * to MB_05, the middle button sends "56" and stays, and the lower button sends "58" and steps
 * back. Footer left exits to the top menu, while footer right is hidden and does nothing.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public class MB_04 extends ComVC_3Btn {

	@Override
	protected void createActivity() {
		super.createActivity();

		// タイトル名設定
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titleMB);
		// アイコン画像読み込み
		((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_reccomplet);
		// ページコントロール画像読み込み
		addImageViewPageControl( (ImageView)findViewById(R.id.imageViewPagecontrol), 8, 3 );
		// ジェスチャ設定
		setSwipeGestureInfo(true, true);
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
		// The 3 is the value the base class receives on every tick, where the PF_den_01 and
		// PF_den_02 screens pass 5.
		controlAllBtnsInUpdateTime(3);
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
    	btn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void setUpper(OriginalBtn btn) {
		// ボタン（上）
		btn.setSubTitle(getString(R.string.subtitle_btn_reccomplete));
		btn.setResidEnabled(R.drawable.botton_reccomplete);
		btn.setResidDisabled(R.drawable.bottondown_reccomplete);
	}

	@Override
	protected void setMiddle(OriginalBtn btn) {
		// ボタン（中）
		btn.setSubTitle(getString(R.string.subtitle_btn_check));
		btn.setResidEnabled(R.drawable.botton_check);
		btn.setResidDisabled(R.drawable.bottondown_check);
	}

	@Override
	protected void setLower(OriginalBtn btn) {
		// ボタン（下）
		btn.setSubTitle(getString(R.string.subtitle_btn_rerecording));
		btn.setResidEnabled(R.drawable.botton_rerecording);
		btn.setResidDisabled(R.drawable.bottondown_rerecording);
	}

	@Override
	protected void onFooterLeft(OriginalBtn btn) {
		// フッタ（左Btn）が押下されたときの処理
		super.topMenuWithBtn(btn);
	}

	@Override
	protected void onFooterRight(OriginalBtn btn) {
		// フッタ（右Btn）が押下されたときの処理
	}

	@Override
	protected void onUpper(OriginalBtn btn) {
		// ダイヤル"5#"を送信する
		super.sendNumbers("5#", btn, true);
		// 次の画面へタイマをかけて遷移する
		tranNextView();
	}

	@Override
	protected void onMiddle(OriginalBtn btn) {
		// ボタンを一定時間後に有効化し、ダイヤル"56"を送信する
		enabledBtnsWithDelayTime(3, (OriginalBtn)findViewById(R.id.btnFooterRight), true,
				(OriginalBtn)findViewById(R.id.btnUpper), true, (OriginalBtn)findViewById(R.id.btnMiddle), true,
				(OriginalBtn)findViewById(R.id.btnLower), true);
		// The delayed re-enable of all four buttons is scheduled before the digits go out, and the
		// screen stays put afterwards because no transition is started.
		super.sendNumbers("56", btn, true);
	}

	/**
	 * Unlike onUpper, which goes forward through tranNextView, this returns with preViewDelayed
	 * and the same 1L delay.
	 */
	@Override
	protected void onLower(OriginalBtn btn) {
		// ダイヤル"58"を送信する
		super.sendNumbers("58", btn, true);
		// 前画面へタイマをかけて遷移する
		super.preViewDelayed(1L);
	}

	/**
	 * Called only from onUpper, right after "5#" is sent.
	 */
	@Override
	protected void tranNextView() {
		// 次の画面へタイマをかけて遷移する
		super.nextViewDelayed(new Intent(this, MB_05.class), 1L);
	}

}
