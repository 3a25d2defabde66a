/*
 * Result screen of the RPF sequence that RPF_03 opens, page 4 of 7, built on ComVC_OK. It sets the
 * title and page marker, and tranNextView opens RPF_04 through nextViewDelayed with a delay of 1.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

/**
 * ＠概要
 * 	 応答なし情報
 *
 */
public class RPF_ok extends ComVC_OK {


	//---------------------------- 基本機能 ---------------------------------

	@Override
	protected void createActivity() {

		super.createActivity();

		// テキスト設定（タイトル）
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titleRPF);

		// Pageコントロール画像設定（全7ページ中4ページ目）
		addImageViewPageControl((ImageView)findViewById(R.id.imageViewPagecontrol), 7, 4);
	}


	@Override
	protected void tranNextView() {

		// インテントの作成（RPF_04へ）
		Intent it = new Intent(RPF_ok.this, RPF_04.class);

		// 遷移先ViewのClass指定
		super.nextViewDelayed(it, 1L);
	}
}
