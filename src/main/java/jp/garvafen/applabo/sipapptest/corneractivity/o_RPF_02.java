/*
 * Second of six pages in the greeting-recording flow, shown after recording ends. It offers keep,
 * check and re-record buttons and starts the talk timer from 0 without enabling any buttons
 * itself. Button state on each tick is left to controlAllBtnsInUpdateTime(3). Keep sends "##" and
 * moves on to o_RPF_ok. Check sends "6" and stays on this page. Re-record sends "88" and leaves
 * through preViewDelayed.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * [o_ライフライン_挨拶録音]録音完了画面<br>
 * レイアウト定義：vc_common_3btn<br>
 * View ID 定義：cp_vc_common_3btn.xml
 */
public class o_RPF_02 extends ComVC_3Btn {

	@Override
    protected void createActivity() {
		// この行は削除・変更しないでください
		super.createActivity();
		
		// タイトル＆アイコンの設定
		((TextView) findViewById(R.id.textViewTitle)).setText(R.string.titleRPF);
		((ImageView) findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_reccomplet);
		
		// PageControl制御メソッドを呼び出し
		addImageViewPageControl((ImageView) findViewById(R.id.imageViewPagecontrol), 6, 2);
		
		// フリック操作設定
		super.setSwipeGestureInfo(true, true);
    }

	@Override
	protected void initializeView() {
		// この行は削除・変更しないでください
		super.initializeView();

		// タイマースレッド起動
		super.startTalkTimeTimer(0);
		
	}
	@Override
	protected void updateTime() {
		// この行は削除・変更しないでください
		super.updateTime();
		
		// ボタンの制御
		super.controlAllBtnsInUpdateTime(3);
		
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

	//*********** フッターボタン以外 ***********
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
		// ##トーンの送信
		super.sendNumbers("##", btn, true);
		// The tone is sent before tranNextView schedules o_RPF_ok, so one press both confirms the
		// recording and advances.
		tranNextView();
	}

	@Override
	protected void onMiddle(OriginalBtn btn) {	
		// Check does not change screen. The value 3 and all four buttons, each paired with true,
		// go to enabledBtnsWithDelayTime before "6" is sent.
		enabledBtnsWithDelayTime(3, (OriginalBtn) findViewById(R.id.btnFooterRight), true, 
									(OriginalBtn) findViewById(R.id.btnUpper), true,
									(OriginalBtn) findViewById(R.id.btnMiddle), true,
									(OriginalBtn) findViewById(R.id.btnLower), true);
		
		// 6を押す
		super.sendNumbers("6", btn, false);
		
		
	}

	@Override
	protected void onLower(OriginalBtn btn) {
		
		// 88の送信（再録音）
		super.sendNumbers("88", btn, true);
		
		// Unlike keep, re-record does not call tranNextView; it leaves through preViewDelayed with
		// the value 1.
		super.preViewDelayed(1);
		
		
	}

	@Override
	protected void tranNextView() {
		// Page three of the flow follows this one.
		super.nextViewDelayed(new Intent(this, o_RPF_ok.class), 1L);
	}
}
