/*
 * Shows the recording-accepted screen through ComVC_OK with page value 6. tranNextView then opens
 * PF_mei_06 after a delay of 1, placing this screen between PF_mei_05 and the date choice.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

// 録音OK画面
public class PF_mei_ok extends ComVC_OK {
	@Override
	protected void createActivity() {
		super.createActivity();
		TextView tv_title = (TextView)findViewById(R.id.textViewTitle);
		tv_title.setText(R.string.titlePFmei);

		ImageView iv  = (ImageView)findViewById(R.id.imageViewPagecontrol);
		addImageViewPageControl(iv, 9, 6);
	}	

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>次の画面(PF_mei_06)へ遷移する</dd> 
	 * </dl>
	 */
	@Override
	protected void tranNextView() {
		super.nextViewDelayed(new Intent(this, PF_mei_06.class), 1L);	
	}

}
