/*
 * Last page of the six-page flow, reached from o_RPF_again. It enables only the exit button and
 * starts the talk timer from 0. Once the elapsed count passes viewingInfo's end-show time, it
 * returns to the top menu as if exit had been pressed.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * [o_ライフライン_着信転送設定]完了画面<br>
 * レイアウト定義：vc_common_text<br>
 * View ID 定義：cp_vc_common_text.xml
 */
public class o_RPF_06 extends ComVC_Text {
	

	@Override
    protected void createActivity() {
		// この行は削除・変更しないでください
		super.createActivity();
		
		// タイトル＆アイコンの設定
		((TextView) findViewById(R.id.textViewTitle)).setText(R.string.titleRPF);
		((ImageView) findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_settingok);
		
		// PageControl制御メソッドを呼び出し
		addImageViewPageControl((ImageView) findViewById(R.id.imageViewPagecontrol), 6, 6);
		
		// フリック操作設定
		super.setSwipeGestureInfo(false, true);
    }
	
	@Override
	protected void initializeView() {
		// この行は削除・変更しないでください
		super.initializeView();
		
		// 初期設定メソッド呼び出し(BTN左の利用可を設定、タイマースレッド起動)
		((OriginalBtn) findViewById(R.id.btnFooterLeft)).setEnabled(true);
		super.startTalkTimeTimer(0);
		
	}
	@Override
	protected void updateTime() {
		// この行は削除・変更しないでください
		super.updateTime();
		
		// ワイルドカード遷移の制御
		if(startTime > viewingInfo.getEndShowTime()){
			// Takes the same path as onFooterLeft. The check is strictly greater, so with an
			// end-show time of 10 the return fires on the tick where startTime is 11, and again on
			// any later tick that reaches here.
			topMenuWithBtn((OriginalBtn) findViewById(R.id.btnFooterLeft));
		}
		
		
	}

	//*********** フッターボタン ***********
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

	@Override
	protected void onFooterLeft(OriginalBtn btn) {
		super.topMenuWithBtn(btn);
		
	}

	@Override
	protected void onFooterRight(OriginalBtn btn) {
		
	}

	/**
	 * Empty: this page has no next page, so only exit or the timeout in updateTime leaves it.
	 */
	@Override
	protected void tranNextView() {
		
	}
	
}
