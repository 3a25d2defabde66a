/*
 * Ends the flow on a ComVC_Text screen with page value 9. Only the exit footer is usable: the
 * right footer is hidden and tranNextView does nothing. The screen is therefore left only by
 * tapping exit or by timing out in updateTime.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public class PF_mei_07 extends ComVC_Text {
	@Override
	protected void createActivity() {
		super.createActivity();
		TextView tv_title = (TextView)findViewById(R.id.textViewTitle);
		tv_title.setText(R.string.titlePFmei);
		ImageView iv  = (ImageView)findViewById(R.id.imageViewPagecontrol);
		addImageViewPageControl(iv, 9, 9);

        // スワイプ動作の許可
        setSwipeGestureInfo(false, true);
	}
	
	@Override
	protected void initializeView() {
		super.initializeView();
		((OriginalBtn)findViewById(R.id.btnFooterLeft)).setEnabled(true);
		startTalkTimeTimer(0);
	}
	
	@Override
	protected void updateTime() {
		super.updateTime();
		// Trace: if getEndShowTime returns 3, ticks with startTime 0 to 3 do nothing, and the tick
		// at 4 calls topMenuWithBtn with the exit button, the same path a tap on exit takes.
		if(startTime > viewingInfo.getEndShowTime()) {
			topMenuWithBtn((OriginalBtn)findViewById(R.id.btnFooterLeft));
		}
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
	protected void onFooterRight(OriginalBtn btn) {}
	
	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>オーバーライドして動作させない</dd> 
	 * </dl>
	 */
	@Override
	protected void tranNextView() {}
}
