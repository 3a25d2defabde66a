package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

// 録音完了画面
public class PF_mei_04 extends ComVC_3Btn {

	@Override
	protected void createActivity() {
		super.createActivity();

		TextView tv_title = (TextView)findViewById(R.id.textViewTitle);
        tv_title.setText(R.string.titlePFmei);
        ImageView iv_icon = (ImageView)findViewById(R.id.imageViewIcon);
        
        iv_icon.setImageResource(R.drawable.status_reccomplet);

        ImageView iv  = (ImageView)findViewById(R.id.imageViewPagecontrol);
        addImageViewPageControl(iv, 9, 4);

        // スワイプ動作の許可
        setSwipeGestureInfo(true, true);
	}

    @Override
    protected void initializeView() {
        super.initializeView();
        startTalkTimeTimer(0);
    }

    @Override
    protected void updateTime() {
        super.updateTime();
        // All buttons follow the same 5-second rule as on PF_mei_01.
        controlAllBtnsInUpdateTime(5);
    }
	
	@Override
	protected void setFooterLeft(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_exit));
		
		btn.setResidEnabled(R.drawable.footerbotton_exit);
		btn.setResidDisabled(R.drawable.footerbottondown_exit);
	}
	
	@Override
	protected void setFooterRight(OriginalBtn btn) {
		btn.setVisibility(android.view.View.INVISIBLE);
	}
	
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

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>画面ボタン「終了」ボタン</dd> 
	 * </dl>
	 * @param btn タッチされたボタン
	 */
	@Override
	protected void onFooterLeft(OriginalBtn btn) {
		super.topMenuWithBtn(btn);
	}

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>画面ボタン「次のメッセージ」ボタン</dd> 
	 * </dl>
	 * @param btn タッチされたボタン
	 */
	@Override
	protected void onFooterRight(OriginalBtn btn) {
    }

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>画面ボタン「録音OK」ボタン</dd> 
	 * </dl>
	 * @param btn タッチされたボタン
	 */
	@Override
	protected void onUpper(OriginalBtn btn) {
        // Accepting the recording goes on to the confirmation screen PF_mei_05.
        super.sendNumbers("5#", btn, true);
        tranNextView();
	}

	/**
	 * 画面ボタン「再生チェック」ボタン
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>画面ボタン「再生チェック」ボタン</dd>
	 * </dl>
	 * @param btn タッチされたボタン
	 */
	@Override
	protected void onMiddle(OriginalBtn btn) {
		// 一定時間後に各ボタンを有効にする
		OriginalBtn btn1= (OriginalBtn)findViewById(R.id.btnFooterRight);
		OriginalBtn btn2= (OriginalBtn)findViewById(R.id.btnUpper);
		OriginalBtn btn3= (OriginalBtn)findViewById(R.id.btnMiddle);
		OriginalBtn btn4= (OriginalBtn)findViewById(R.id.btnLower);
        // All four buttons are turned back on after the delay; with false, sendNumbers does not
        // re-enable the check button itself, so it waits for that delay.
        enabledBtnsWithDelayTime(3, btn1, true,
	                btn2, true, btn3, true, btn4, true);
		
		sendNumbers("56", btn, false);
	}

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>画面ボタン「再録音」ボタン</dd> 
	 * </dl>
	 * @param btn タッチされたボタン
	 */
	@Override
	protected void onLower(OriginalBtn btn) {
        // Re-recording goes back to the recording screen with preViewDelayed, not by starting a
        // new screen.
        super.sendNumbers("58", btn, true);
        // 前の画面へ戻る
        super.preViewDelayed(1L);
	}

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>次の画面(PF_mei_05)へ遷移する</dd> 
	 * </dl>
	 */
	@Override
	protected void tranNextView() {
		// 画面遷移の方法の指定　(インテントの指定)
		super.nextViewDelayed(new Intent(this, PF_mei_05.class), 1L);
	}

}
