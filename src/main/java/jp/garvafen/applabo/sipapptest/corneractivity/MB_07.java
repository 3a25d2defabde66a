/*
 * Final MB screen, at marker 8 of 8. The exit button is enabled at start and the talk timer
 * restarts from 0. Once startTime passes the end show time held in viewingInfo, updateTime
 * triggers the same top-menu exit that the button gives. tranNextView is left empty, so nothing
 * moves forward from here.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public class MB_07 extends ComVC_Text {

	@Override
	protected void createActivity() {
		super.createActivity();

		// タイトル名設定
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titleMB);
		// ページコントロール画像読み込み
		addImageViewPageControl( (ImageView)findViewById(R.id.imageViewPagecontrol), 8, 8 );
		// ジェスチャ設定
		setSwipeGestureInfo(false, true);
	}

	@Override
	protected void initializeView() {
		super.initializeView();
		// ボタンの有効化
		((OriginalBtn) findViewById(R.id.btnFooterLeft)).setEnabled(true );
		// タイマースタート
		startTalkTimeTimer(0);
	}

	/**
	 * 終了表示時間を超えたら終了ボタンでトップメニューへ戻る。
	 */
	@Override
	protected void updateTime() {
		super.updateTime();
		// Strict greater-than: a startTime equal to the end show time does not exit yet; only a
		// larger value does.
		if (startTime > viewingInfo.getEndShowTime()) {
			// The footer left button is looked up here so that the timed exit passes
			// topMenuWithBtn the same button that onFooterLeft receives when pressed.
			OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnFooterLeft);
			// 終了ボタンを押下
			topMenuWithBtn(btn);
		}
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

	/**
	 * Shares topMenuWithBtn with the timed exit in updateTime, so both paths leave this screen the
	 * same way.
	 */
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
	protected void tranNextView() {
		// 画面遷移を実行しない
	}

}
