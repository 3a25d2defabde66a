/*
 * Confirmation step of the MB flow at page marker 4 of 8, built on ComVC_ConfirmTran. tranNextView
 * continues to MB_ok, while tranEndView jumps directly to MB_07, the final screen, skipping
 * markers 5 to 7; both use a 1L delay.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

public class MB_05 extends ComVC_ConfirmTran {

	@Override
	protected void createActivity() {
		super.createActivity();

		// タイトル名設定
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titleMB);
		// ページコントロール画像読み込み
		addImageViewPageControl( (ImageView)findViewById(R.id.imageViewPagecontrol), 8, 4 );
	}

	@Override
	protected void tranNextView() {
		// 次の画面へタイマをかけて遷移する
		super.nextViewDelayed(new Intent(this, MB_ok.class), 1L);

	}

	@Override
	protected void tranEndView() {
		// 終了画面へタイマをかけて遷移する
		super.nextViewDelayed(new Intent(this, MB_07.class), 1L);
	}

}
