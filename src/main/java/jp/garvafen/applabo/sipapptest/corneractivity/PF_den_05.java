/*
 * Sets the title and page marker 6 of 8 for a ComVC_SetTranDate screen of the PF_den flow, and
 * names PF_den_again as the next screen, reached through nextViewDelayed with a 1L delay.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

public class PF_den_05 extends ComVC_SetTranDate {

	@Override
	protected void createActivity() {
		super.createActivity();

		// タイトル名設定
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titlePFden);
		// ページコントロール画像読み込み
		addImageViewPageControl( (ImageView)findViewById(R.id.imageViewPagecontrol), 8, 6 );
	}

	@Override
	protected void tranNextView() {
		// 次の画面へタイマをかけて遷移する
		super.nextViewDelayed(new Intent(this, PF_den_again.class), 1L);
	}

}
