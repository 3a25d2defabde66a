/*
 * Recording screen of the RPF sequence, page 3 of 7, with most behaviour coming from
 * ComVC_ConfirmTran. It only sets the title and page marker and supplies two exits: tranNextView
 * opens RPF_ok and tranEndView opens RPF_05, both through nextViewDelayed with a delay of 1.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;

/**
 * ＠概要
 * 	 録音中画面
 *
 */
public class RPF_03 extends ComVC_ConfirmTran {


	//---------------------------- 基本機能 ---------------------------------

	@Override
	protected void createActivity() {

		super.createActivity();

		// テキスト設定（タイトル）
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titleRPF);

		// Pageコントロール画像設定（全7ページ中3ページ目）
		addImageViewPageControl((ImageView)findViewById(R.id.imageViewPagecontrol), 7, 3);
	}


	//---------------------------- 継承メソッド ---------------------------------

	@Override
	protected void tranNextView() {

		// インテントの作成（RPF_okへ）
		Intent it = new Intent(RPF_03.this, RPF_ok.class);

		// 遷移先ViewのClass指定
		super.nextViewDelayed(it, 1L);
	}

	@Override
	protected void tranEndView() {

		// インテントの作成（正常終了）
		Intent it = new Intent(RPF_03.this, RPF_05.class);

		// 遷移先ViewのClass指定
		super.nextViewDelayed(it, 1L);
	}
}
