/*
 * Final PF_den screen, at marker 8 of 8, where only the exit button is active. Each time it
 * resumes, it counts one play in viewingInfo and schedules a jump back to PF_den_01 after 15000 ms
 * on its own handler, which onPause clears. tranNextView is empty, so the user leaves only through
 * footer left or that timed return.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public class PF_den_06 extends ComVC_Text {
	private final Handler handler = new Handler();	// 最初の画面へ戻すためのハンドラ

	@Override
	protected void createActivity() {
		super.createActivity();

		// タイトル名設定
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titlePFden);
		// ページコントロール画像読み込み
		addImageViewPageControl( (ImageView)findViewById(R.id.imageViewPagecontrol), 8, 8 );
		// ジェスチャ設定
		setSwipeGestureInfo(false, true);
	}

	@Override
	protected void initializeView() {
		super.initializeView();
		// ボタンの有効化
		((OriginalBtn) findViewById(R.id.btnFooterLeft)).setEnabled(true );
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The play is counted on every resume, not once per creation, so coming back to this
		// screen after a pause adds another play.
		viewingInfo.incrementPlayedCnt(this);

		// 15秒後に最初の画面へ遷移する
		// onPause removes the jump, so only the one from the last resume is pending, and none
		// once the screen is left.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				popToFirstView();
			}
		}, 15000L);
	}

	@Override
	protected void onPause() {
		// The null token makes removeCallbacksAndMessages drop every pending runnable and message
		// on this handler, which includes the 15-second jump.
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	@Override
	protected void setFooterLeft(OriginalBtn btn) {
		// フッタボタン（左）
		btn.setSubTitle(getString(R.string.subtitle_btn_exit));
		btn.setResidEnabled(R.drawable.footerbotton_exit);
		btn.setResidDisabled(R.drawable.footerbottondown_exit);
	}

	@Override
	protected void setFooterRight(OriginalBtn btn) {
		// フッタボタン（右）
    	btn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onFooterLeft(OriginalBtn btn) {
		// フッタ（左Btn）が押下されたときの処理
		super.topMenuWithBtn(btn);
	}

	@Override
	protected void onFooterRight(OriginalBtn btn) {
		// フッタ（右Btn）が押下されたときの処理
	}

	@Override
	protected void tranNextView() {
		// 画面遷移を実行しない
	}

	/**
	 * 最初の画面へ遷移する
	 */
	private void popToFirstView() {
		// 最初の画面へタイマをかけて遷移する
		super.nextViewDelayed(new Intent(this, PF_den_01.class), 1L);
	}

}
