package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

/**
 * Message playback screen with exit, next and three action buttons that send DTMF sequences
 * through sendNumbers. Next sends "#" while viewingInfo still allows it and counts a play.
 * Otherwise it disables itself and returns to the top menu after viewingInfo's end-show time.
 * Reply sends "8#8" and moves on to MB_03. Replay and delete send their codes and schedule four
 * buttons to be re-enabled after a delay of 3. updateTime also lets the parent control all buttons
 * with the value 5 on each tick.
 */
public class MB_01 extends ComVC_3Btn {

	@Override
	protected void createActivity() {
		super.createActivity();
		((TextView) findViewById(R.id.textViewTitle)).setText(R.string.titleMB); // 伝言サービス
		((ImageView) findViewById(R.id.imageViewIcon)).setImageResource(R.drawable.status_playing); // 再生中
		// スワイプ時表示更新
		super.addImageViewPageControl((ImageView) findViewById(R.id.imageViewPagecontrol), 8, 1);
		// 左右スワイプ制御
		super.setSwipeGestureInfo(true, false);
		}

	@Override
	protected void initializeView() {
		super.initializeView();
		// 通話時間を表示
		super.startTalkTimeTimer(0);
	}

	@Override
	protected void updateTime() {
		super.updateTime();
		// Runs after the parent's tick, so the time has already been updated when the buttons are
		// adjusted.
		super.controlAllBtnsInUpdateTime(5);
	}

	@Override
	protected void tranNextView() {
		// 次画面遷移
		super.nextViewDelayed(new Intent(this, MB_03.class), 1L);
	}

	@Override
	protected void setFooterLeft(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_exit));
		btn.setResidEnabled(R.drawable.footerbotton_exit);
		btn.setResidDisabled(R.drawable.footerbottondown_exit);
	}

	@Override
	protected void setFooterRight(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_next));
		btn.setResidEnabled(R.drawable.footerbotton_next);
		btn.setResidDisabled(R.drawable.footerbottondown_next);
	}

	@Override
	protected void setUpper(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_reply));
		btn.setResidEnabled(R.drawable.botton_reply);
		btn.setResidDisabled(R.drawable.bottondown_reply);
	}

	@Override
	protected void setMiddle(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_replay));
		btn.setResidEnabled(R.drawable.botton_replay);
		btn.setResidDisabled(R.drawable.bottondown_replay);
	}

	@Override
	protected void setLower(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_delete));
		btn.setResidEnabled(R.drawable.botton_delete);
		btn.setResidDisabled(R.drawable.bottondown_delete);
	}

	@Override
	protected void onFooterLeft(OriginalBtn btn) {
		super.topMenuWithBtn(btn);
	}

	@Override
	protected void onFooterRight(OriginalBtn btn) {
		// The play count is raised before "#" is sent, so each successful next counts once.
		if (viewingInfo.isNextEnabled()) {
			// 再生回数を加算
			viewingInfo.incrementPlayedCnt(this);
			// 「#」クリックで次へ
			super.sendNumbers("#", btn, true);
		} else {
			// 次へ進めない場合はボタンを無効化してトップ画面へ戻る
			btn.setEnabled(false);
			// The button is disabled first so it cannot be pressed again while the delayed return
			// is pending.
			super.topMenuDelayed(viewingInfo.getEndShowTime(), false);
		}
	}

	@Override
	protected void onUpper(OriginalBtn btn) {
		// The code is sent before the move to the next screen is scheduled.
		super.sendNumbers("8#8", btn, true);
		// 返信の場合は新規投稿画面へ
		// ユーザーが伝言を残す(新規に伝言を登録する)
		tranNextView();
	}

	@Override
	protected void onMiddle(OriginalBtn btn) {
		// 遅延後に全ボタンを有効化
		super.enabledBtnsWithDelayTime(3
				, (OriginalBtn) findViewById(R.id.btnFooterRight), true
				, (OriginalBtn) findViewById(R.id.btnUpper), true
				, (OriginalBtn) findViewById(R.id.btnMiddle), true
				, (OriginalBtn) findViewById(R.id.btnLower), true);
		// 再生
		super.sendNumbers("6#6", btn, false);
	}

	@Override
	protected void onLower(OriginalBtn btn) {
		// 遅延後に全ボタンを有効化
		super.enabledBtnsWithDelayTime(3
				, (OriginalBtn) findViewById(R.id.btnFooterRight), true
				, (OriginalBtn) findViewById(R.id.btnUpper), true
				, (OriginalBtn) findViewById(R.id.btnMiddle), true
				, (OriginalBtn) findViewById(R.id.btnLower), true);
		// 削除
		super.sendNumbers("9#9", btn, false);
	}

}
