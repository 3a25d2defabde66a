/*
 * Asks whether to record again through ComVC_Again, with page value 8. tranNextView opens
 * PF_mei_07 after a delay of 1, the same closing screen PF_mei_05 reaches through tranEndView.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

// 録音再度選択画面
public class PF_mei_again extends ComVC_Again {
	@Override
	protected void createActivity() {
		super.createActivity();
		TextView tv_title = (TextView)findViewById(R.id.textViewTitle);
		tv_title.setText(R.string.titlePFmei);
		ImageView iv  = (ImageView)findViewById(R.id.imageViewPagecontrol);
		addImageViewPageControl(iv, 9, 8);
	}	

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>次の画面(PF_mei_07)へ遷移する</dd> 
	 * </dl>
	 */
	@Override
	protected void tranNextView() {
		super.nextViewDelayed(new Intent(this, PF_mei_07.class), 1L);	
	}
}
