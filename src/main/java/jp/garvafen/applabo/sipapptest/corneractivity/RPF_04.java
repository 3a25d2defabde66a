/*
 * Date input screen of the RPF sequence, page 5 of 7, built on ComVC_SetTranDate. It sets the
 * title and page marker, and when tranNextView is called it opens RPF_again through
 * nextViewDelayed with a delay of 1.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

/**
 * ＠概要
 * 	 日付入力画面
 *
 */
public class RPF_04 extends ComVC_SetTranDate {


	//---------------------------- 基本機能 ---------------------------------

	@Override
	protected void createActivity() {

		super.createActivity();

		// テキスト設定（タイトル）
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titleRPF);

		// Pageコントロール画像設定（全7ページ中5ページ目）
		addImageViewPageControl((ImageView)findViewById(R.id.imageViewPagecontrol), 7, 5);
	}


	//---------------------------- 継承メソッド ---------------------------------

	@Override
	protected void tranNextView() {

		// インテントの作成（再確認画面へ）
    	Intent it = new Intent(RPF_04.this, RPF_again.class);

		// 遷移先ViewのClass指定
    	super.nextViewDelayed(it, 1L);
	}
}
