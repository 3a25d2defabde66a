/*
 * Fourth of six pages in the greeting-recording flow, reached from o_RPF_ok. Apart from the title
 * and the page marker, it relies on ComVC_SetTranDate, and its tranNextView leads to o_RPF_again,
 * page five.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

/**
 * [o_ライフライン_挨拶録音]着信転送設定画面<br>
 * レイアウト定義：vc_common_4btn<br>
 * View ID 定義：cp_vc_common_3btn.xml
 */
public class o_RPF_04 extends ComVC_SetTranDate {

	@Override
    protected void createActivity() {
		// この行は削除・変更しないでください
		super.createActivity();
		
		// タイトル＆アイコンの設定
		((TextView) findViewById(R.id.textViewTitle)).setText(R.string.titleRPF);
		
		// PageControl制御メソッドを呼び出し
		addImageViewPageControl((ImageView) findViewById(R.id.imageViewPagecontrol), 6, 4);
    }
	
	@Override
	protected void tranNextView() {
		super.nextViewDelayed(new Intent(this, o_RPF_again.class), 1L);
	}
	
}
