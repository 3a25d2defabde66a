/*
 * Third of six pages in the greeting-recording flow, reached when the keep button on o_RPF_02 is
 * pressed. It sets the title and page marker over ComVC_OK, and its tranNextView continues to
 * o_RPF_04.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

/**
 * [o_ライフライン_挨拶録音]挨拶録音完了画面<br>
 * レイアウト定義：vc_common_ok<br>
 * View ID 定義：cp_vc_common_ok.xml
 */
public class o_RPF_ok extends ComVC_OK {
	@Override
    protected void createActivity() {
		// この行は削除・変更しないでください
		super.createActivity();
		
		// タイトル＆アイコンの設定
		((TextView) findViewById(R.id.textViewTitle)).setText(R.string.titleRPF);
		
		// PageControl制御メソッドを呼び出し
		addImageViewPageControl((ImageView) findViewById(R.id.imageViewPagecontrol), 6, 3);
    }
	
	@Override
	protected void tranNextView() {
		super.nextViewDelayed(new Intent(this, o_RPF_04.class), 1L);
	}
	
}
