/*
 * In-house playback screen with three action buttons, built on ComVC_3Btn. It starts the talk
 * timer from 0 and passes 5 to controlAllBtnsInUpdateTime on each updateTime call. The upper
 * button sends a string and moves to o_PF_ts_02, and the middle and lower buttons each send their
 * own string. The next footer button moves on or schedules the top menu, as on the TV screen. The
 * lower button's enabled state is set by hand through chgStateBtnLower: middle and next turn it
 * on, and lower turns it off.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * ＠概要
 * 	部内限定画面
 * 
 */
public class o_PF_ts_01 extends ComVC_3Btn {


	//---------------------------- 基本機能 ---------------------------------
	
	@Override
	protected void createActivity() {
		
		super.createActivity();
		
		// 画像設定（アイコン）
		((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_profileplaying);

		// テキスト設定（タイトル）
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titlePF_TS);

		// ジェスチャ情報を設定する
		setSwipeGestureInfo(true, false);
	}
	
	@Override
	protected void initializeView() {
		
		super.initializeView();

		startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {
		super.updateTime();

		// ボタン時間制御処理
		controlAllBtnsInUpdateTime(5);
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
		btn.setSubTitle(getString(R.string.subtitle_btn_next));
		btn.setResidEnabled(R.drawable.footerbotton_next);
		btn.setResidDisabled(R.drawable.footerbottondown_next);
	}


	//---------------------------- ボタン群 ---------------------------------

	@Override
	protected void setUpper(OriginalBtn btn) {
		// 通話するボタン
		btn.setSubTitle(getString(R.string.subtitle_btn_call));
		btn.setResidEnabled(R.drawable.botton_call);
		btn.setResidDisabled(R.drawable.bottondown_call);
	}

	@Override
	protected void setMiddle(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_replay));
		btn.setResidEnabled(R.drawable.botton_replay);
		btn.setResidDisabled(R.drawable.bottondown_replay);
	}

	@Override
	protected void setLower(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_playclose));
		btn.setResidEnabled(R.drawable.botton_playclose);
		btn.setResidDisabled(R.drawable.bottondown_playclose);
	}



	//---------------------------- ボタン押下時動作 ---------------------------------

	@Override
	protected void onFooterLeft(OriginalBtn btn) {
		super.topMenuWithBtn(btn);
	}

	/**
	 * The lower button is enabled before the branch, so it ends up enabled whether or not a next
	 * program exists.
	 */
	@Override
	protected void onFooterRight(OriginalBtn btn) {

		// 停止ボタンを有効化する
		chgStateBtnLower(true);

		// 次の番組が存在するかどうかをチェックする
		if(viewingInfo.isNextEnabled()) {
			// 次の番組が存在する
			// 再生回数を加算する
            viewingInfo.incrementPlayedCnt(this);
			// 再生を行う
			super.sendNumbers("#",btn,true);
			return;
		}

		// 次へボタンを無効化する
		btn.setEnabled(false);

		// 再生終了時間の後にトップメニューを表示させる
		super.topMenuDelayed(viewingInfo.getEndShowTime(), false);

	}

	@Override
	protected void onUpper(OriginalBtn btn) {
		// The string is sent before tranNextView, so the move to o_PF_ts_02 is requested only
		// after sendNumbers returns.
		super.sendNumbers("7#7",btn,true);
		tranNextView();
	}

	@Override
	protected void onMiddle(OriginalBtn btn) {
		// Because the lower button is enabled first, the isEnabled read passed to
		// enabledBtnsWithDelayTime below returns true, so all four buttons are passed as true.
		chgStateBtnLower(true);

		// ボタンの制御を行う
		enabledBtnsWithDelayTime(3, 
				(OriginalBtn)findViewById(R.id.btnFooterRight), true,
				(OriginalBtn)findViewById(R.id.btnUpper), true, 
				(OriginalBtn)findViewById(R.id.btnMiddle), true, 
				(OriginalBtn)findViewById(R.id.btnLower),((OriginalBtn)findViewById(R.id.btnLower)).isEnabled());
		
		super.sendNumbers("8#8", btn, false);
	}

	@Override
	protected void onLower(OriginalBtn btn) {
		// The lower button is disabled before "#" is sent; within this class it is turned back on
		// only by onMiddle and onFooterRight.
		chgStateBtnLower(false);
		super.sendNumbers("#", btn, false);
	}

	@Override
	protected void tranNextView() {
		// インテントの作成（o_PF_ts_02へ）
		Intent it = new Intent(o_PF_ts_01.this, o_PF_ts_02.class);
		// 遷移先ViewのClass指定
		super.nextViewDelayed(it, 1L);
	}
	
	
	
	
	//-------------------------- 個別メソッド ---------------------------

	/**
	 * 停止ボタンの制御を行う
	 * @param enabledFlg : Enabledフラグ
	 */
	private void chgStateBtnLower(boolean enabledFlg) {
		
		OriginalBtn btnLower = (OriginalBtn)findViewById(R.id.btnLower);
		btnLower.setEnabled(enabledFlg);

	}

	
	/**
	 * CTIコードが"1"であるかを判断する
	 * 
	 * @return 判断結果
	 */
	private boolean isParticularCtiCode(){
		// Returns false for a null or empty code before equals is reached, so only the exact
		// string "1" gives true.
		return (viewingInfo.getCtiCode() != null) && (viewingInfo.getCtiCode().length() != 0) && (viewingInfo.getCtiCode().equals("1"));
		 
	}
}
