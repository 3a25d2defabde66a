/*
 * Confirmation playback screen of the RPF sequence, shown as page 2 of 7. On create it sets the
 * title, icon and page marker, and on view setup it starts the talk timer from 0. After that, each
 * updateTime call hands button control to the base class with the value 3. The upper button passes
 * one string to sendNumbers and moves on to RPF_04. The middle button passes another string and
 * re-enables the buttons through enabledBtnsWithDelayTime, and the lower button passes a third
 * string and leaves through preViewDelayed. The left footer goes to the top menu, while the right
 * footer is hidden and does nothing.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * ＠概要
 * 	 確認音声再生画面
 */
public class RPF_02 extends ComVC_3Btn {


	//---------------------------- 基本機能 ---------------------------------

	@Override
	protected void createActivity() {

		super.createActivity();

		// テキスト設定（タイトル）
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titleRPF);

		// 画像設定（アイコン）
		((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_reccomplet);

		// Pageコントロール画像設定（全7ページ中2ページ目）
		addImageViewPageControl((ImageView)findViewById(R.id.imageViewPagecontrol), 7, 2);

		// ジェスチャ情報を設定する
		setSwipeGestureInfo(true, true);
	}

	@Override
	protected void initializeView() {

		super.initializeView();

		// 音声再生タイマー起動
		startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {

		super.updateTime();

		// 時間に応じてボタンの制御を行う
		controlAllBtnsInUpdateTime(3);
	}


	//---------------------------- フッター ---------------------------------

	@Override
	protected void setFooterLeft(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_exit));
		btn.setResidEnabled(R.drawable.footerbotton_exit);
		btn.setResidDisabled(R.drawable.footerbottondown_exit);
	}

	@Override
	protected void setFooterRight(OriginalBtn btn) {
		btn.setVisibility(View.INVISIBLE);
	}


	//---------------------------- ボタン群 ---------------------------------

	@Override
	protected void setUpper(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_recok));
		btn.setResidEnabled(R.drawable.botton_recok);
		btn.setResidDisabled(R.drawable.bottondown_recok);		
	}

	@Override
	protected void setMiddle(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_check));
		btn.setResidEnabled(R.drawable.botton_check);
		btn.setResidDisabled(R.drawable.bottondown_check);
	}

	@Override
	protected void setLower(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_rerecording));
		btn.setResidEnabled(R.drawable.botton_rerecording);
		btn.setResidDisabled(R.drawable.bottondown_rerecording);
	}

	@Override
	protected void onFooterLeft(OriginalBtn btn) {
		super.topMenuWithBtn(btn);
	}

	@Override
	protected void onFooterRight(OriginalBtn btn) {
	}

	@Override
	protected void onUpper(OriginalBtn btn) {
		// The string is sent before tranNextView, so the move to RPF_04 is requested only after
		// sendNumbers returns.
		super.sendNumbers("5##11##",btn, true);
		tranNextView();
	}

	@Override
	protected void onMiddle(OriginalBtn btn) {
		// The delay value 3 matches the one used in updateTime. The right footer, upper, middle
		// and lower buttons are all passed with true, and this call is made before the string is
		// sent.
		enabledBtnsWithDelayTime(3, 
				(OriginalBtn)findViewById(R.id.btnFooterRight), true,
				(OriginalBtn)findViewById(R.id.btnUpper), true, 
				(OriginalBtn)findViewById(R.id.btnMiddle), true, 
				(OriginalBtn)findViewById(R.id.btnLower), true);
		super.sendNumbers("56",btn, false);
	}

	@Override
	protected void onLower(OriginalBtn btn) {		
		super.sendNumbers("58",btn, true);
		// Unlike the upper button, this one leaves through preViewDelayed rather than
		// tranNextView, with the same delay of 1.
		super.preViewDelayed(1L);
	}


	//---------------------------- 継承メソッド ---------------------------------

	@Override
	protected void tranNextView() {

		// インテントの作成（RPF_04へ）
		Intent it = new Intent(RPF_02.this, RPF_04.class);

		// 遷移先ViewのClass指定
		super.nextViewDelayed(it, 1L);
	}
}
