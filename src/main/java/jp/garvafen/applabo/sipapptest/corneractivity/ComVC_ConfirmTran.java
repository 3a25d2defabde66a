/*
 * Turns the three-button screen into a forwarding choice. It sets the icon, hides the right footer
 * and upper buttons, and labels the left footer as exit and the middle and lower buttons as
 * forward and not-forward. The middle button sends "1#" and calls tranNextView. The lower button
 * sends "##" and calls the abstract tranEndView, so each subclass supplies both destinations.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.view.View;
import android.widget.ImageView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * 着信転送確認ViewのControllerActivity基底クラス
 *
 */
public abstract class ComVC_ConfirmTran extends ComVC_3Btn {

	/** 親タグ名 */
	@SuppressWarnings("unused")
	private static final String TAG_NAME = "ComVC_ConfirmTran";
	
	@Override
	protected void createActivity() {
		// The layout and button widgets come from super.createActivity, so it must run before the
		// icon lookup below.
		super.createActivity();

		//コンテントビュー、Widgetn設定は3ボタンクラスで設定

		//アイコン
		((ImageView) findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_forward);
		//スワイプジェスチャー情報のセット
		setSwipeGestureInfo(true, true);
	}

	@Override
	protected void initializeView() {
		super.initializeView();

		//トークタイムタイマー
		startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {
		super.updateTime();

		// Per-tick button enabling is handed to the parent helper with 3 as its argument.
		controlAllBtnsInUpdateTime(3);
	}

	@Override
	protected void setFooterLeft(OriginalBtn btn) {
		//タイトルのセット
		btn.setSubTitle(getString(R.string.subtitle_btn_exit));
		//画像のセット
		btn.setResidEnabled(R.drawable.footerbotton_exit);
		btn.setResidDisabled(R.drawable.footerbottondown_exit);
	}

	@Override
	protected void setFooterRight(OriginalBtn btn) {
		// INVISIBLE rather than GONE keeps the button's layout space, and its onFooterRight hook
		// does nothing.
		btn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void setUpper(OriginalBtn btn) {
		btn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void setMiddle(OriginalBtn btn) {
		//タイトルのセット
		btn.setSubTitle(getString(R.string.subtitle_btn_forward));
		//画像のセット
		btn.setResidEnabled(R.drawable.botton_forward);
		btn.setResidDisabled(R.drawable.bottondown_forward);
	}

	@Override
	protected void setLower(OriginalBtn btn) {
		//タイトルのセット
		btn.setSubTitle(getString(R.string.subtitle_btn_notforward));
		//画像のセット
		btn.setResidEnabled(R.drawable.botton_notforward);
		btn.setResidDisabled(R.drawable.bottondown_notforward);
	}

	@Override
	protected void onFooterLeft(OriginalBtn btn) {
		super.topMenuWithBtn(btn);
	}

	@Override
	protected void onFooterRight(OriginalBtn btn) {
		// 未使用
	}

	@Override
	protected void onUpper(OriginalBtn btn) {
		// 未使用
	}

	@Override
	protected void onMiddle(OriginalBtn btn) {
		super.sendNumbers("1#", btn, true);
		tranNextView();
	}

	@Override
	protected void onLower(OriginalBtn btn) {
		super.sendNumbers("##", btn, true);
		tranEndView();
	}

	/**
	 * 終了View遷移
	 */
	protected abstract void tranEndView();
}
