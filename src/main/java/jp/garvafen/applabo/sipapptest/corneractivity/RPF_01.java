/*
 * Recording screen that shows only the middle and footer-left buttons; the other three are made
 * invisible and their handlers do nothing. Timer ticks keep the middle button off through count 5,
 * after which pressing it sends "#5" and moves to RPF_02. Once the count passes 300, the same send
 * and move happen on their own if the button is still enabled.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public class RPF_01 extends ComVC_3Btn {

	/**
	 * Created with the activity; updateTime posts its button changes through it.
	 */
	private Handler handler = new Handler();

	protected void createActivity() {
		super.createActivity();
		
		((TextView)findViewById(R.id.textViewTitle)).setText(R.string.titleRPF);
		((ImageView)findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_recording);
		
		// Pagerコントロールを追加する
		addImageViewPageControl((ImageView)findViewById(R.id.imageViewPagecontrol), 7, 1);

		// スワイプジェスチャーを設定する
		setSwipeGestureInfo(true, false);
	}

	protected void initializeView() {
		super.initializeView();

		((OriginalBtn)findViewById(R.id.btnFooterLeft)).setEnabled(true);
		
		// 初期化時も、常にタイマーは起動しておく
		startTalkTimeTimer(0);
	}

	/**
	 * 時間更新に伴う画面制御
	 */
	protected void updateTime() {
		super.updateTime();

		final OriginalBtn btnMiddle = (OriginalBtn) findViewById(R.id.btnMiddle);
		
		// Example: at 2 an enabled button is posted a disable, at 6 an enable, from 7 to 300
		// nothing happens, and at 301 the automatic finish is posted.
		if (startTime <= 5) {
			// 5秒以内の場合無効化
			if (btnMiddle.isEnabled()) {
				handler.post(new Runnable() {
					public void run() {
						btnMiddle.setEnabled(false);
					}
				});
			}
		} else if (startTime == 6) {
			// 5秒経った時点で有効化する
			handler.post(new Runnable() {
				public void run() {
					btnMiddle.setEnabled(true);
				}
			});
		} else if (startTime > 300) {
			// 300秒（5分）を超えた場合、録音を自動的に終了する
			if (btnMiddle.isEnabled()) {
				handler.post(new Runnable() {
					public void run() {
						btnMiddle.setEnabled(false);
						// The qualified super call reaches the base sendNumbers from inside the
						// anonymous class; unlike onMiddle, it passes true.
						RPF_01.super.sendNumbers("#5", btnMiddle, true);
						tranNextView();
					}
				});
			}
		}
		
	}

	protected void setFooterLeft(final OriginalBtn btnFooterLeft) {
		btnFooterLeft.setSubTitle(getString(R.string.subtitle_btn_exit));
		btnFooterLeft.setResidEnabled(R.drawable.footerbotton_exit);
		btnFooterLeft.setResidDisabled(R.drawable.footerbottondown_exit);
	}

	protected void setFooterRight(final OriginalBtn btnFooterRight) {
		// ボタンを表示しない
		btnFooterRight.setVisibility(View.INVISIBLE);
	}

	protected void setUpper(final OriginalBtn btnUpper) {
		// ボタンを表示しない
		btnUpper.setVisibility(View.INVISIBLE);
	}

	protected void setMiddle(final OriginalBtn btnMiddle) {
		btnMiddle.setSubTitle(getString(R.string.subtitle_btn_reccomplete));
		btnMiddle.setResidEnabled(R.drawable.botton_reccomplete);
		btnMiddle.setResidDisabled(R.drawable.bottondown_reccomplete);
	}

	protected void setLower(final OriginalBtn btnLower) {
		// ボタンを表示しない
		btnLower.setVisibility(View.INVISIBLE);
	}

	protected void onFooterLeft(final OriginalBtn btnFooterLeft) {
		super.topMenuWithBtn(btnFooterLeft);
	}

	protected void onFooterRight(final OriginalBtn btnFooterRight) {
		// 使用しない
	}

	protected void onUpper(final OriginalBtn btnUpper) {
		// 使用しない
	}

	protected void onMiddle(final OriginalBtn btnMiddle) {

		// DTMF送信（#5押下）
		super.sendNumbers("#5", btnMiddle, false);
		
		// 次の画面へ遷移
		tranNextView();
	}

	protected void onLower(final OriginalBtn btnLower) {
		// 使用しない
	}

	protected void tranNextView() {
		Intent intent = new Intent(this, RPF_02.class);
		super.nextViewDelayed(intent, 1L);
	}
}
