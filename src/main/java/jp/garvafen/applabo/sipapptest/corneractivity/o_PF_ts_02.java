/*
 * Runs the screen shown while a forwarding setup is in progress. On entry it sends "#7" once per
 * viewingInfo's send count, enables the exit and lower buttons, and starts the talk timer from 0.
 * Each tick in updateTime keeps the middle (cancel) button disabled through startTime 5 and
 * enables it at 6. Both of those button changes go through the handler. The middle button either
 * sends "**" and goes back, or, when viewingInfo gives no next step, locks itself and returns to
 * the top menu after the end-show time.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * [o_ライフライン_電話帳転送設定]転送設定実行中画面<br>
 * レイアウト定義：vc_common_2btn_time2<br>
 * View ID 定義：cp_vc_common_2btn_time2.xml
 */
public class o_PF_ts_02 extends ComVC_TalkTime2Btn {
	
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the activity; updateTime uses it so that button changes run there, whatever thread runs the
	 * tick.
	 */
	private Handler handler = new Handler();

	@Override
	protected void createActivity() {
		// この行は削除・変更しないでください
		super.createActivity();
		
		// タイトル＆アイコンの設定
		((ImageView) findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_calling);
        ((TextView) findViewById(R.id.textViewTitle)).setText(R.string.titlePF_TS);
        
        // フリック操作設定
        super.setSwipeGestureInfo(false, true);
	}

	@Override
	protected void initializeView() {
		// この行は削除・変更しないでください
		super.initializeView();
		
		// 転送設定用番号の送信(viewingInfoの送信回数分の#7の送信)
		String sendNumbr = "";
		// Example: a send count of 3 builds "#7#7#7"; with a count of 0 or less the loop adds
		// nothing.
		for(int i= 0; i < viewingInfo.getSendDtmfCnt(); i++){
			sendNumbr = sendNumbr + "#7";
		}
		super.sendNumbers(sendNumbr, null, true);
		
		// 初期設定メソッド呼び出し(BTN左、下段の利用可を設定、タイマースレッド起動)
		((OriginalBtn) findViewById(R.id.btnFooterLeft)).setEnabled(true);
		((OriginalBtn) findViewById(R.id.btnLower)).setEnabled(true);
		super.startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {
		// この行は削除・変更しないでください
		super.updateTime();
		
		// BTNの制御
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnMiddle);
		// Ticks 0 to 5 post a disable only while the button is still enabled, so repeated ticks
		// add no further tasks; enabling happens only on the tick where startTime equals exactly
		// 6.
		if(startTime <= 5){
			if(btn.isEnabled()){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						btn.setEnabled(false);
					}
				});
			}
		}else if(startTime == 6){
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					btn.setEnabled(true);
				}
			});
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

	//*********** フッターボタン以外 ***********
	@Override
	protected void setMiddle(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_cancel));
		btn.setResidEnabled(R.drawable.botton_cancel);
		btn.setResidDisabled(R.drawable.bottondown_cancel);
	}

	@Override
	protected void setLower(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_ringoff));
		btn.setResidEnabled(R.drawable.botton_ringoff);
		btn.setResidDisabled(R.drawable.bottondown_ringoff);
	}

	@Override
	protected void onFooterLeft(OriginalBtn btn) {
		super.topMenuWithBtn(btn);
	}

	@Override
	protected void onFooterRight(OriginalBtn btn) {
		
		
	}

	@Override
	protected void onMiddle(OriginalBtn btn) {
		if(viewingInfo.isNextEnabled()){
			// 再生回数カウンタのインクリメント処理
			viewingInfo.incrementPlayedCnt(this);
			
			// **の送信
			super.sendNumbers("**", btn, true);
			
			// 1秒後の遷移
			super.preViewDelayed(1);
		}else{
			// BUTを押下出来なくし、EndShow後にワイルドカード遷移へ
			btn.setEnabled(false);
			// Disabling the button first stops further presses while the delayed return to the top
			// menu, set to the end-show time, is pending.
			topMenuDelayed(viewingInfo.getEndShowTime(), false);
		}
		
		
	}

	@Override
	protected void onLower(OriginalBtn btn) {
		// Unlike the middle button, the lower button always ends the screen: it sends "33" and
		// then returns to the top menu with the value 1.
		sendNumbers("33", btn, true);
		topMenuDelayed(1, true);
	}

	@Override
	protected void tranNextView() {
		
		
	}

	
}
