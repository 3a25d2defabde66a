/*
 * End screen of the RPF sequence, page 7 of 7. It enables the exit footer button, hides the right
 * one and starts the talk timer from 0. On each updateTime call it returns to the top menu once
 * startTime passes the end show time held in viewingInfo. tranNextView is empty because no screen
 * follows this one.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * ＠概要
 * 	 正常終了画面
 */
public class RPF_05 extends ComVC_Text {


	//---------------------------- 基本機能 ---------------------------------

	@Override
	protected void createActivity() {

		super.createActivity();

		// テキスト設定（タイトル）
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titleRPF);

		// 画像設定（アイコン）
		((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_settingok);

		// Pageコントロール画像設定（全7ページ中7ページ目）
		addImageViewPageControl((ImageView)findViewById(R.id.imageViewPagecontrol), 7, 7);

		// ジェスチャ情報を設定する
		setSwipeGestureInfo(false, true);
	}


	@Override
	protected void initializeView() {

		super.initializeView();

		// フッターの左サイドを有効化
		((OriginalBtn)findViewById(R.id.btnFooterLeft)).setEnabled(true);

		startTalkTimeTimer(0);
	}


	//---------------------------- タイマー処理 ----------------------------

	/**
	 * 時間制御処理
	 */
	@Override
	protected void updateTime() {

		super.updateTime();

		// 終了時間を超えたかを判断する
		if( startTime > viewingInfo.getEndShowTime() ) {
			// トップメニューを表示させる
			topMenuWithBtn((OriginalBtn)findViewById(R.id.btnFooterLeft));
		}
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
	protected void onFooterLeft(OriginalBtn btn) {
		super.topMenuWithBtn(btn);
	}

	@Override
	protected void onFooterRight(OriginalBtn btn) {
	}


	//---------------------------- 継承メソッド ---------------------------------

	@Override
	protected void tranNextView() {
	}
}
