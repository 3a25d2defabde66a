/*
 * Shows the calling state after a call is placed and turns each press into a tone string sent
 * through sendNumbers. Timer ticks reach updateTime, which gates the upper (cancel) button: off
 * while startTime is 5 or less, on at 6, and off again past 40. The left footer and middle buttons
 * go to the top menu and the lower button moves to PF_mei_03. Depending on viewingInfo, the right
 * footer either steps back after "#" or ends at the top menu.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

// メイン画面（発信後呼び出し中）
public class PF_mei_02 extends ComVC_TalkTime3Btn {
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so the
     * setEnabled calls posted from updateTime run there.
     */
    private Handler handler = new Handler();

    @Override
    protected void createActivity() {
        super.createActivity();

        ImageView iv_icon = (ImageView)findViewById(R.id.imageViewIcon);
        iv_icon.setImageResource(R.drawable.status_calling);

        TextView tv_title = (TextView)findViewById(R.id.textViewTitle);
        tv_title.setText(R.string.titlePFmei);
        {
            ImageView iv  = (ImageView)findViewById(R.id.imageViewPagecontrol);
            addImageViewPageControl(iv, 9, 2);
        }

        // スワイプ動作の許可
        setSwipeGestureInfo(true, true);
    }

    @Override
    protected void initializeView() {
        super.initializeView();

        // The footers, middle and lower buttons are switched on here; the upper button is left to
        // updateTime.
        OriginalBtn btn;
        btn = (OriginalBtn)findViewById(R.id.btnFooterLeft);
        btn.setEnabled(true);
        btn = (OriginalBtn)findViewById(R.id.btnFooterRight);
        btn.setEnabled(true);

        btn = (OriginalBtn)findViewById(R.id.btnMiddle);
        btn.setEnabled(true);
        btn = (OriginalBtn)findViewById(R.id.btnLower);
        btn.setEnabled(true);

        startTalkTimeTimer(0);
    }

    /**
     * タイマーの更新.
     * <dl>
     * <dt>機能説明</dt>
     * <dd>継承元のタイマーの更新で、発信・録音・付加情報の再生時に表示タイマーに進行時刻を表示する</dd>
     * <dd>経過時間が5以下の間はキャンセルボタンを非Activeにし、6でActiveにする</dd>
     * <dd>また、経過時間が40を超えた後は、キャンセルボタンを非Activeにする</dd>
     * </dl>
     */
    @Override
    protected void updateTime() {
        super.updateTime();

        // Trace: at startTime 3 with the button on, one disable is posted; at 6 an enable is
        // posted whatever the current state; from 7 to 40 nothing happens; from 41 a disable is
        // posted only while the button is still on.
        final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnUpper);

        // 経過時間が5以下の場合
        if(startTime <= 5) {
            // キャンセルボタンがActiveの場合
            if(btn.isEnabled()) {
                // The isEnabled check runs before posting, so ticks that find the button already
                // off post nothing.
                handler.post(new Runnable() {
                    // キャンセルボタンを非Activeにする
                    @Override
                    public void run() {
                        btn.setEnabled(false);
                    }
                });
            }
        // 経過時間が6になった場合
        } else if(startTime == 6) {
            handler.post(new Runnable() {
                // キャンセルボタンをActiveにする
                @Override
                public void run() {
                     btn.setEnabled(true);
                }
            });
        // 経過時間が40を超え、キャンセルボタンがActiveの場合
        } else if(startTime > 40 && btn.isEnabled()) {
            handler.post(new Runnable() {
                // キャンセルボタンを非Activeにする
                @Override
                public void run() {
                     btn.setEnabled(false);
                }
            });
        }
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
		btn.setSubTitle(getString(R.string.subtitle_btn_cancel));
		
		btn.setResidEnabled(R.drawable.botton_cancel);
		btn.setResidDisabled(R.drawable.bottondown_cancel);
	}
	
	@Override
	protected void setMiddle(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_ringoff));
		
		btn.setResidEnabled(R.drawable.botton_ringoff);
		btn.setResidDisabled(R.drawable.bottondown_ringoff);
	}
	
	@Override
	protected void setLower(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_message));
		
		btn.setResidEnabled(R.drawable.botton_message);
		btn.setResidDisabled(R.drawable.bottondown_message);
	}

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>画面ボタン「終了」ボタン</dd> 
	 * </dl>
	 * @param btn タッチされたボタン
	 */
	@Override
	protected void onFooterLeft(OriginalBtn btn) {
		super.topMenuWithBtn(btn);
	}

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>画面ボタン「次のメッセージ」ボタン</dd> 
	 * </dl>
	 * @param btn タッチされたボタン
	 */
	@Override
	protected void onFooterRight(OriginalBtn btn) {
        // 次のメッセージに再生を遷移する場合
        if(viewingInfo.isNextEnabled()) {
            // 次のメッセージを再生済みのメッセージ件数に加算
            viewingInfo.incrementPlayedCnt(this);
            super.sendNumbers("#", btn, true);
            // Steps back with preViewDelayed(1L), the same call PF_mei_04 uses to return to the
            // previous screen, instead of opening a new one.
            super.preViewDelayed(1L);
        // 次のメッセージがない(表示中のメッセージがメッセージの最後)の場合
        } else {
        	// Same end path as PF_mei_01: the button goes off at once so it cannot be pressed
        	// again while topMenuDelayed waits.
        	btn.setEnabled(false);
            super.topMenuDelayed(viewingInfo.getEndShowTime(), false);
        }
	}

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>画面ボタン「キャンセル」ボタン</dd> 
	 * </dl>
	 * @param btn タッチされたボタン
	 */
	@Override
	protected void onUpper(OriginalBtn btn) {
		// With false the cancel button stays off after the tone; updateTime turns it back on only
		// when startTime equals 6, so after that tick it stays off.
		sendNumbers("**", btn, false);
        // 切断操作の後の呼び出し停止ボタンの不活性
        ((OriginalBtn)findViewById(R.id.btnMiddle)).setEnabled(false);

	}

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>画面ボタン「呼び出し停止」ボタン</dd> 
	 * </dl>
	 * @param btn タッチされたボタン
	 */
	@Override
	protected void onMiddle(OriginalBtn btn) {
		sendNumbers("33", btn, true);
        // The top-menu return is delayed by getEndShowTime, as on the last-message path of
        // onFooterRight.
        super.topMenuDelayed(viewingInfo.getEndShowTime(), false);
	}

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>画面ボタン「伝言メッセージ」ボタン</dd> 
	 * </dl>
	 * @param btn タッチされたボタン
	 */
	@Override
	protected void onLower(OriginalBtn btn) {
        super.sendNumbers("11", btn, true);
        // "11" is sent before tranNextView schedules PF_mei_03 with a delay of 1.
        tranNextView();
	}

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>次の画面(PF_mei_03)へ遷移する</dd> 
	 * </dl>
	 */
	@Override
    protected void tranNextView() {
		super.nextViewDelayed(new Intent(this, PF_mei_03.class), 1L);
	}

}
