package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * Recording screen where only exit and record-complete are visible. updateTime drives the
 * record-complete button from the seconds counter. The button is disabled up to 5, enabled at
 * exactly 6, and pressed automatically after 115 if it is still enabled. Pressing it, by hand or
 * through the timer, sends "#5" and moves on to MB_04. All button changes are posted through the
 * handler.
 */
public class MB_03 extends ComVC_3Btn {

	private Handler handler = new Handler();

	@Override
	protected void createActivity() {
		super.createActivity();
		((TextView) findViewById(R.id.textViewTitle)).setText(R.string.titleMB); // 伝言サービス
		((ImageView) findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_recording); // 録音中
		// スワイプ時表示更新
		super.addImageViewPageControl((ImageView) findViewById(R.id.imageViewPagecontrol), 8, 2);
		// 左右スワイプ制御
		super.setSwipeGestureInfo(true, true);
	}

	@Override
	protected void initializeView() {
		super.initializeView();
		// 閉じるボタンを有効化
		((OriginalBtn) findViewById(R.id.btnFooterLeft)).setEnabled(true);
		// 通話時間を表示
		super.startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {
		super.updateTime();
		final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnMiddle);
		// isEnabled is read on the timer's thread, while each change is posted to the handler.
		if (startTime <= 5) {
			// 録音開始時間以前なので録音ボタンは押せない
			if (btn.isEnabled()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						btn.setEnabled(false);
					}
				});
			}
		} else if (startTime == 6) {
			// 録音開始時間
			handler.post(new Runnable() {
				@Override
				public void run() {
					btn.setEnabled(true);
				}
			});
		} else if (startTime > 115) {
			if (btn.isEnabled()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 録音完了
						onMiddle(btn);
					}
				});
			}
		}
	}

	@Override
	protected void tranNextView() {
		super.nextViewDelayed(new Intent(this, MB_04.class), 1L);
	}

	@Override
	protected void setFooterLeft(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_exit));
		btn.setResidEnabled(R.drawable.footerbotton_exit);
		btn.setResidDisabled(R.drawable.footerbottondown_exit);
	}

	@Override
	protected void setFooterRight(OriginalBtn btn) {
		// This screen has no next action, so the button is hidden rather than styled.
		btn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void setUpper(OriginalBtn btn) {
		btn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void setMiddle(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_reccomplete));
		btn.setResidEnabled(R.drawable.botton_reccomplete);
		btn.setResidDisabled(R.drawable.bottondown_reccomplete);
	}

	@Override
	protected void setLower(OriginalBtn btn) {
		btn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onFooterLeft(OriginalBtn btn) {
		super.topMenuWithBtn(btn);
	}

	@Override
	protected void onFooterRight(OriginalBtn btn) {
		// 対応なし
	}

	@Override
	protected void onUpper(OriginalBtn btn) {
		// 対応なし
	}

	@Override
	protected void onMiddle(OriginalBtn btn) {
		// The same path serves a manual press and the timer's automatic completion after 115
		// seconds.
		super.sendNumbers("#5", btn, true);
		// 録音完了を押下
		// 録音した伝言を確認する
		tranNextView();
	}

	@Override
	protected void onLower(OriginalBtn btn) {
		// 対応なし
	}

}
