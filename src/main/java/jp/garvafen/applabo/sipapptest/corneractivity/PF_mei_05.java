/*
 * Confirms the recording through the inherited ComVC_ConfirmTran flow, with page value 5 and the
 * shared title. tranNextView opens PF_mei_ok and tranEndView opens PF_mei_07, each after a delay
 * of 1; the base class decides which one fires.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

// 録音確認画面
public class PF_mei_05  extends ComVC_ConfirmTran{

	@Override
    protected void createActivity() {
        super.createActivity();
        TextView tv_title = (TextView)findViewById(R.id.textViewTitle);
        tv_title.setText(R.string.titlePFmei);
        ImageView iv  = (ImageView)findViewById(R.id.imageViewPagecontrol);
        addImageViewPageControl(iv, 9, 5);
    }
	
	@Override
	protected void tranNextView() {
		// 画面遷移の方法の指定　(インテントの指定)
		super.nextViewDelayed(new Intent(this, PF_mei_ok.class), 1L);
	}

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>画面(PF_mei_07)へ遷移する</dd> 
	 * </dl>
	 */
	@Override
	protected void tranEndView() {
		// 画面遷移の方法の指定　(インテントの指定)
		super.nextViewDelayed(new Intent(this, PF_mei_07.class), 1L);
	}
}
