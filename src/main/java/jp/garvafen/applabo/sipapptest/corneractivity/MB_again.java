/*
 * Sets the title and page marker 7 of 8 for a ComVC_Again screen in the MB flow, and names MB_07,
 * the final screen, as the target of its delayed 1L transition.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

public class MB_again extends ComVC_Again {

	@Override
	protected void createActivity() {
		super.createActivity();

		// タイトル名設定
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titleMB);
		// ページコントロール画像読み込み
		addImageViewPageControl( (ImageView)findViewById(R.id.imageViewPagecontrol), 8, 7 );
	}

	@Override
	protected void tranNextView() {
		// 次の画面へタイマをかけて遷移する
		super.nextViewDelayed(new Intent(this, MB_07.class), 1L);
	}

}
