/*
 * Lets the user pick a recording date through ComVC_SetTranDate, then tranNextView opens
 * PF_mei_again after a delay of 1. Its page value 7 follows the 6 held by PF_mei_ok, the screen
 * that opens this one.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

// 録音日付選択画面
public class PF_mei_06 extends ComVC_SetTranDate {
	@Override
	protected void createActivity() {
		super.createActivity();
		TextView tv_title = (TextView)findViewById(R.id.textViewTitle);
		tv_title.setText(R.string.titlePFmei);
		ImageView iv  = (ImageView)findViewById(R.id.imageViewPagecontrol);
		addImageViewPageControl(iv, 9, 7);
	}

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>次の画面(PF_mei_again)へ遷移する</dd> 
	 * </dl>
	 */
	@Override
	protected void tranNextView() {
		// 画面遷移の方法の指定　(インテントの指定)
		super.nextViewDelayed(new Intent(this, PF_mei_again.class), 1L);
	}

}
