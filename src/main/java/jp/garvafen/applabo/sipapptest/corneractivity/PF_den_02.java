/*
 * Recording screen of the PF_den flow, at page marker 2 of 8, where only the middle button is
 * shown. Pressing it sends "#5" and moves to PF_den_03. updateTime adds an automatic version of
 * that press once startTime passes 115. That press is posted through the handler field, so the
 * button change, the send and the transition run as one queued task. Footer left exits to the top
 * menu; the other buttons are hidden and their handlers do nothing.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public class PF_den_02 extends ComVC_3Btn {

	/**
	 * Created together with the activity instance, so it posts onto the looper of the thread that
	 * built the activity, which on Android is the main thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void createActivity() {
		super.createActivity();

		// タイトル名設定
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titlePFden);
		// アイコン画像読み込み
		((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_recording);
		// ページコントロール画像読み込み
		addImageViewPageControl( (ImageView)findViewById(R.id.imageViewPagecontrol), 8, 2 );
		// ジェスチャ設定
		setSwipeGestureInfo(true, true);
	}

	@Override
	protected void initializeView() {
		super.initializeView();

		// タイマースタート
		startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {
		super.updateTime();

		controlAllBtnsInUpdateTime(5);
		// 録音終了ボタンを押下できるか？
		if ( startTime > 115 ) {
			final OriginalBtn btnMiddle = (OriginalBtn)findViewById(R.id.btnMiddle);
			// Once the posted task has disabled the button, this check stops later ticks from
			// queuing the send again.
			if (btnMiddle.isEnabled()) {
				// 録音終了ボタンを押下
				handler.post( new Runnable() {
					@Override
					public void run() {
						// The button is disabled before sending so that the next tick's check sees
						// it as done; onMiddle instead sets it enabled before its send.
						btnMiddle.setEnabled(false);
						PF_den_02.super.sendNumbers("#5", btnMiddle, false);
						// 録音終了画面へ遷移する
						tranNextView();
					}
				});
			}
		}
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
	protected void setUpper(OriginalBtn btn) {
		// ボタン（上）
		btn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void setMiddle(OriginalBtn btn) {
		// ボタン（中）
		btn.setSubTitle(getString(R.string.subtitle_btn_reccomplete));
		btn.setResidEnabled(R.drawable.botton_reccomplete);
		btn.setResidDisabled(R.drawable.bottondown_reccomplete);
	}

	@Override
	protected void setLower(OriginalBtn btn) {
		// ボタン（下）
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
	protected void onUpper(OriginalBtn btn) {
		// ボタンが無い
	}

	@Override
	protected void onMiddle(OriginalBtn btn) {
		// ダイヤル"#5"を送信する
		btn.setEnabled(true);
		super.sendNumbers("#5", btn, false);
		// 次の画面へタイマをかけて遷移する
		tranNextView();
	}

	@Override
	protected void onLower(OriginalBtn btn) {
		// ボタンが無い
	}

	@Override
	protected void tranNextView() {
		// 次の画面へタイマをかけて遷移する
		super.nextViewDelayed(new Intent(this, PF_den_03.class), 1L);
	}

}
