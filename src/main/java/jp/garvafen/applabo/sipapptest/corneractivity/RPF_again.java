/*
 * Re-confirmation screen of the RPF sequence, page 6 of 7, built on ComVC_Again. It sets the title
 * and page marker, and tranNextView opens RPF_05, the same end screen RPF_03 opens through
 * tranEndView, using nextViewDelayed with a delay of 1.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

/**
 * ＠概要
 * 	 再確認画面
 *
 */
public class RPF_again extends ComVC_Again {

	@SuppressWarnings("unused")
	private final static String TAG_NAME = "RPF_again";


	//---------------------------- 基本機能 ---------------------------------

	@Override
	protected void createActivity() {

		super.createActivity();

		// テキスト設定（タイトル）
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titleRPF);

		// Pageコントロール画像設定（全7ページ中6ページ目）
		addImageViewPageControl((ImageView)findViewById(R.id.imageViewPagecontrol), 7, 6);
	}


	@Override
	protected void tranNextView() {

		// インテントの作成（RPF_05へ）
		Intent it = new Intent(RPF_again.this, RPF_05.class);

		// 遷移先ViewのClass指定
		super.nextViewDelayed(it, 1L);
	}
}
