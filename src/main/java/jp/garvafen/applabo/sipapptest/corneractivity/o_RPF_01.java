/*
 * Runs the first of six pages in the greeting-recording flow, which moves on to o_RPF_02. Only the
 * middle (record complete) button and the exit button are shown, and the talk timer starts from 0
 * on entry. updateTime keeps the middle button disabled through startTime 5 and enables it at 6.
 * After 120 it disables the button and advances by itself. The recording therefore ends either by
 * the button, which sends "#" first, or by that timeout.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * [o_ライフライン_挨拶録音]確認画面<br>
 * レイアウト定義：vc_common_3btn<br>
 * View ID 定義：cp_vc_common_3btn.xml
 */
public class o_RPF_01 extends ComVC_3Btn {
	/**
	 * Posts the button changes made in updateTime to the thread that created the activity.
	 */
	private Handler handler = new Handler();
	@Override
    protected void createActivity() {
		// この行は削除・変更しないでください
		super.createActivity();
		
		// タイトル＆アイコンの設定
		((TextView) findViewById(R.id.textViewTitle)).setText(R.string.titleRPF);
		((ImageView) findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_recording);
		
		// PageControl制御メソッドを呼び出し
		addImageViewPageControl((ImageView) findViewById(R.id.imageViewPagecontrol), 6, 1);
		
		// フリック操作設定
		super.setSwipeGestureInfo(true, false);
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
		
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnMiddle);
		// ボタンの制御
		if(startTime <= 5){
			// While startTime is 0 to 5, a disable is posted only if the button is still enabled;
			// at exactly 6 it is re-enabled.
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
		}else if(startTime > 120){
			// Past 120, the posted task both disables the button and calls tranNextView. Once that
			// task has run, later ticks find the button disabled and skip this branch.
			if(btn.isEnabled()){
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						btn.setEnabled(false);
						tranNextView();
					}
				});
			}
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
	protected void setUpper(OriginalBtn btn) {
		// 非表示
		btn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void setMiddle(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_reccomplete));
		btn.setResidEnabled(R.drawable.botton_reccomplete);
		btn.setResidDisabled(R.drawable.bottondown_reccomplete);
	}

	@Override
	protected void setLower(OriginalBtn btn) {
		// 非表示
		btn.setVisibility(View.INVISIBLE);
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
		
	}

	@Override
	protected void onMiddle(OriginalBtn btn) {
		
		// #の送信
		super.sendNumbers("#", btn, false);
		
		// Shares its ending with the timeout branch in updateTime: both routes reach tranNextView,
		// which schedules o_RPF_02.
		tranNextView();
		
	}

	@Override
	protected void onLower(OriginalBtn btn) {
		
	}

	@Override
	protected void tranNextView() {
		super.nextViewDelayed(new Intent(this, o_RPF_02.class), 1L);
	}

}
