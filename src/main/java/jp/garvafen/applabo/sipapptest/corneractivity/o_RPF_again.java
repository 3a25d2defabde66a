/*
 * Fifth of six pages in the greeting-recording flow, reached from o_RPF_04. Only the title and
 * page marker are set here, with ComVC_Again supplying the rest; tranNextView then moves on to
 * o_RPF_06, the final page.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

/**
 * [o_ライフライン_挨拶録音]もう一回録音を選んだ場合の通話始まり／メッセージ再生終了<br>
 * レイアウト定義：vc_common_again<br>
 * View ID 定義：cp_vc_common_again.xml
 */
public class o_RPF_again extends ComVC_Again {

	@Override
    protected void createActivity() {
		// この行は削除・変更しないでください
		super.createActivity();
		
		// タイトル＆アイコンの設定
		((TextView) findViewById(R.id.textViewTitle)).setText(R.string.titleRPF);
		
		// PageControl制御メソッドを呼び出し
		addImageViewPageControl((ImageView) findViewById(R.id.imageViewPagecontrol), 6, 5);
		
    }
	
	@Override
	protected void tranNextView() {
		super.nextViewDelayed(new Intent(this, o_RPF_06.class), 1L);
	}

}
