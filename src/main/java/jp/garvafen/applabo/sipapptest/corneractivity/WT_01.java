/*
 * Program selection screen for TV, built on ComVC_TalkTime. It sets the title and icon, enables
 * both footer buttons, hides both genre buttons and starts the talk timer from 0. The exit button
 * goes to the top menu. The next button either plays the next program, or, when none is left,
 * disables itself and schedules the top menu.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * ＠概要
 * 	 番組選択画面（TV)
 *
 */
public class WT_01 extends ComVC_TalkTime {


	//---------------------------- 基本機能 ---------------------------------

	@Override
	protected void createActivity() {

		super.createActivity();

		// テキスト設定（タイトル）
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titleWT);
		// アイコン変更処理
		((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_wiretap);
	}

	@Override
	protected void initializeView() {

		super.initializeView();

		// フッターの左右ボタンを有効にする
		((OriginalBtn)findViewById(R.id.btnFooterLeft)).setEnabled(true);
		((OriginalBtn)findViewById(R.id.btnFooterRight)).setEnabled(true);

		// 再生タイマーを起動
		startTalkTimeTimer(0);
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
		btn.setSubTitle(getString(R.string.subtitle_btn_next)); // TVは「次の番組へ」
		btn.setResidEnabled(R.drawable.footerbotton_next);
		btn.setResidDisabled(R.drawable.footerbottondown_next);
	}


	//---------------------------- ボタン群 ---------------------------------

	@Override
	protected void setGenreLeft(OriginalBtn btn) {
		btn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void setGenreRight(OriginalBtn btn) {
		btn.setVisibility(View.INVISIBLE);
	}


	//---------------------------- ボタン押下時動作 ---------------------------------

	@Override
	protected void onFooterLeft(OriginalBtn btn) {
		super.topMenuWithBtn(btn);
	}

	/**
	 * When viewingInfo.isNextEnabled is true, the played count is raised before "#" is sent. When
	 * it is false, the button is disabled and topMenuDelayed receives the end show time from
	 * viewingInfo together with false.
	 */
	@Override
	protected void onFooterRight(OriginalBtn btn) {

		// 次の番組が存在するかどうかをチェックする
		if(viewingInfo.isNextEnabled()) {
			// 次の番組が存在する
			// 再生回数を加算する
            viewingInfo.incrementPlayedCnt(this);
			// 再生を行う
			super.sendNumbers("#",btn,true);
			// The return keeps a successful next from also disabling the button and scheduling the
			// top menu below.
			return;
		}

		// 次へボタンを無効化する
		btn.setEnabled(false);

		// 再生終了時間の後にトップメニューを表示させる
		super.topMenuDelayed(viewingInfo.getEndShowTime(), false);

	}

	/**
	 * The genre handlers do nothing, which matches the genre buttons being hidden in setGenreLeft
	 * and setGenreRight.
	 */
	@Override
	protected void onGenreLeft(OriginalBtn btn) {
	}

	@Override
	protected void onGenreRight(OriginalBtn btn) {
	}

	@Override
	protected void tranNextView() {
	}
}
