/*
 * Playback screen for the TS menu, built on ComVC_TalkTime. It sets the title and icon, enables
 * both footer buttons and both genre buttons, and starts the talk timer from 0. The genre buttons
 * are labelled from the CTI code in viewingInfo. Each of the four buttons passes its own
 * one-character string to sendNumbers, and only the left footer goes to the top menu.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.AppConst;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * ＠概要
 * 	再生画面
 * 
 */
public class TS_01 extends ComVC_TalkTime {


	//---------------------------- 基本機能 ---------------------------------
	
	@Override
	protected void createActivity() {
		
		super.createActivity();
		
		// テキスト設定（タイトル）
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titleTS);

		// 画像設定（アイコン）
		((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.header2_icon_talknow);
	}
	
	@Override
	protected void initializeView() {
		
		// The enabling below does not change visibility, so a genre button hidden by setGenreLeft
		// or setGenreRight stays hidden even though it is enabled.
		super.initializeView();

		// フッターの左右を有効化
		((OriginalBtn)findViewById(R.id.btnFooterLeft)).setEnabled(true);
		((OriginalBtn)findViewById(R.id.btnFooterRight)).setEnabled(true);

		// ジャンルの左右を有効化
		((OriginalBtn)findViewById(R.id.btnGenreLeft)).setEnabled(true);
		((OriginalBtn)findViewById(R.id.btnGenreRight)).setEnabled(true);

		startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {
		// Only the base timer work runs here; unlike screens that call controlAllBtnsInUpdateTime,
		// button states are not changed on each tick.
		super.updateTime();
	}



	
	//---------------------------- フッター ---------------------------------

	@Override
	protected void setFooterLeft(OriginalBtn btn) {
		btn.setResidEnabled(R.drawable.footerbotton_exit);
		btn.setResidDisabled(R.drawable.footerbottondown_exit);
		btn.setSubTitle(getString(R.string.subtitle_btn_exit));
	}

	@Override
	protected void setFooterRight(OriginalBtn btn) {

		btn.setResidEnabled(R.drawable.footerbotton_pass);
		btn.setResidDisabled(R.drawable.footerbottondown_pass);
		btn.setSubTitle(getString(R.string.subtitle_btn_pass)); // 「パス」
	}


	//---------------------------- ボタン群 ---------------------------------

	@Override
	protected void setGenreLeft(OriginalBtn btn) {

		// CTIコードで表示するボタンを切り替える
        if( viewingInfo.getCtiCode() == null) {
            // 無い場合は非表示
            btn.setVisibility(View.INVISIBLE);
            // The early return is needed because the branches below call equals on the CTI code
            // and would throw on null.
            return;
        }
        
		// Two CTI codes are mapped. TYPE_21 gives the Hiroshima label here and Fukuyama on the
		// right, and TYPE_I2 gives Ehime here and Kochi on the right. Any other non-null code
		// hides the button, the same result as a null code.
		if( viewingInfo.getCtiCode().equals(AppConst.MGI_CTI_CODE_TYPE_21) ) {
			// ジャンル選択（広島）
			btn.setSubTitle(getString(R.string.subtitle_btn_hiroshima));
			btn.setResidEnabled(R.drawable.botton_areaselect_hiroshima);
			btn.setResidDisabled(R.drawable.bottondown_areaselect_hiroshima);
			btn.setEnabled(true);
			btn.setVisibility(View.VISIBLE);
		} else if( viewingInfo.getCtiCode().equals(AppConst.MGI_CTI_CODE_TYPE_I2) ) {
		// ジャンル選択（愛媛）
			btn.setSubTitle(getString(R.string.subtitle_btn_ehime));
			btn.setResidEnabled(R.drawable.botton_areaselect_ehime);
			btn.setResidDisabled(R.drawable.bottondown_areaselect_ehime);
			btn.setEnabled(true);
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.INVISIBLE);
		}
	}


	@Override
	protected void setGenreRight(OriginalBtn btn) {

		// CTIコードで表示するボタンを切り替える
        if( viewingInfo.getCtiCode() == null) {
            // 無い場合は非表示
            btn.setVisibility(View.INVISIBLE);
            return;
        }

		// Mirrors setGenreLeft with the same checks, so for a given CTI code the two genre buttons
		// are shown or hidden together.
		if( viewingInfo.getCtiCode().equals(AppConst.MGI_CTI_CODE_TYPE_21) ) {
			// ジャンル選択（福山）
			btn.setSubTitle(getString(R.string.subtitle_btn_fukuyama));
			btn.setResidEnabled(R.drawable.botton_areaselect_fukuyama);
			btn.setResidDisabled(R.drawable.bottondown_areaselect_fukuyama);
			btn.setEnabled(true);
			btn.setVisibility(View.VISIBLE);
		} else if( viewingInfo.getCtiCode().equals(AppConst.MGI_CTI_CODE_TYPE_I2) ) {
			// ジャンル選択（高知）
			btn.setSubTitle(getString(R.string.subtitle_btn_kochi));
			btn.setResidEnabled(R.drawable.botton_areaselect_kochi);
			btn.setResidDisabled(R.drawable.bottondown_areaselect_kochi);
			btn.setEnabled(true);
			btn.setVisibility(View.VISIBLE);
		} else {
			btn.setVisibility(View.INVISIBLE);
		}
	}



	//---------------------------- ボタン押下時動作 ---------------------------------

	@Override
	protected void onFooterLeft(OriginalBtn btn) {
		super.topMenuWithBtn(btn);
	}

	@Override
	protected void onFooterRight(OriginalBtn btn) {
		super.sendNumbers("p",btn,true);
	}

	@Override
	protected void onGenreLeft(OriginalBtn btn) {
		// The left and right genre buttons send "1" and "2", whichever region labels the CTI code
		// gave them.
		super.sendNumbers("1",btn,true);
	}

	@Override
	protected void onGenreRight(OriginalBtn btn) {
		super.sendNumbers("2",btn,true);
	}

	/**
	 * No transition is defined here; the exit in this class is the top menu reached from the left
	 * footer button.
	 */
	@Override
	protected void tranNextView() {
		
	}
}
