/*
 * Records a message on a three-button screen where only the left footer and the middle
 * record-complete button are shown. The right footer, upper and lower buttons are hidden and their
 * handlers do nothing. updateTime keeps the middle button off through startTime 5 and turns it on
 * at 6. Past 175, if the button is still on, updateTime runs onMiddle itself. Either way onMiddle
 * sends "#5" and moves to PF_mei_04.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

// 録音画面
public class PF_mei_03 extends ComVC_3Btn {
	/**
	 * As in PF_mei_02, posting through this handler puts the enable changes on the thread that
	 * built the activity.
	 */
	private Handler handler = new Handler();

	@Override
	protected void createActivity() {
		super.createActivity();

        TextView tv_title = (TextView)findViewById(R.id.textViewTitle);
        tv_title.setText(R.string.titlePFmei);
        ImageView iv_icon = (ImageView)findViewById(R.id.imageViewIcon);

        iv_icon.setImageResource(R.drawable.status_recording);

		ImageView iv  = (ImageView)findViewById(R.id.imageViewPagecontrol);
		addImageViewPageControl(iv, 9, 3);

        // スワイプ動作の許可
        setSwipeGestureInfo(true, true);
	}

	@Override
	protected void initializeView() {
		super.initializeView();

        OriginalBtn btn;
        // Only the left footer is enabled here; the middle button waits for updateTime to reach 6.
        btn = (OriginalBtn)findViewById(R.id.btnFooterLeft);
        btn.setEnabled(true);


        startTalkTimeTimer(0);
    }

    /**
     * タイマーの更新.
     * <dl>
     * <dt>機能説明</dt>
     * <dd>継承元のタイマーの更新で、発信・録音・付加情報の再生時に表示タイマーに進行時刻を表示する</dd>
     * <dd>経過時間が5以下の間は録音完了ボタンを非Activeにし、6でActiveにする</dd>
     * <dd>また、経過時間が175を超えた後は、録音完了ボタンの処理を実行する</dd>
     * </dl>
     */
    @Override
    protected void updateTime() {
        super.updateTime();

        final OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnMiddle);

        // 経過時間が5以下の場合
        if(startTime <= 5) {
            // 録音完了ボタンがActiveの場合
            if(btn.isEnabled()) {
                handler.post(new Runnable() {
                    // 録音完了ボタンを非Activeにする
                    @Override
                    public void run() {
                        btn.setEnabled(false);
                    }
                });
            }
        // 経過時間が6になった場合
        } else if(startTime == 6) {
            handler.post(new Runnable() {
                // 引数btnのボタンをActiveにする
                @Override
                public void run() {
                     btn.setEnabled(true);
                }
            });
        // 経過時間が175を超え、録音完了ボタンがActiveの場合
        } else if(startTime > 175 && btn.isEnabled()) {
            // Past 175 the press is simulated: onMiddle is posted with the same button a tap
            // passes, so the timeout sends "#5" and opens PF_mei_04 by the same path. Trace: ticks
            // 7 to 175 leave the button alone, and the first tick above 175 with the button on
            // triggers it.
            handler.post(new Runnable() {
            	@Override
				public void run() {
                	onMiddle(btn);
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
		// Hidden rather than disabled, which matches onFooterRight, onUpper and onLower being left
		// empty.
		btn.setVisibility(android.view.View.INVISIBLE);
	}
	
	@Override
	protected void setUpper(OriginalBtn btn) {
		btn.setVisibility(android.view.View.INVISIBLE);
	}
	
	@Override
	protected void setMiddle(OriginalBtn btn) {
		btn.setSubTitle(getString(R.string.subtitle_btn_reccomplete));
		
		btn.setResidEnabled(R.drawable.botton_reccomplete);
		btn.setResidDisabled(R.drawable.bottondown_reccomplete);
	}
	
	@Override
	protected void setLower(OriginalBtn btn) {
		btn.setVisibility(android.view.View.INVISIBLE);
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
	protected void onFooterRight(OriginalBtn btn) {}

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>画面ボタン「録音完了」ボタン</dd> 
	 * </dl>
	 * @param btn タッチされたボタン
	 */
	@Override
	protected void onMiddle(OriginalBtn btn) {
		// The tone is sent before the delayed switch to PF_mei_04.
		super.sendNumbers("#5", btn, true);
		tranNextView();
	}

	@Override
	protected void onUpper(OriginalBtn btn) {
	}

	@Override
	protected void onLower(OriginalBtn btn) {
	}

	/* (非 Javadoc)
	 * <p/>
	 * <dl>
	 * <dt>機能説明</dt>
	 * <dd>次の画面(PF_mei_04)へ遷移する</dd> 
	 * </dl>
	 */
	@Override
	protected void tranNextView() {
		super.nextViewDelayed(new Intent(this, PF_mei_04.class), 1L);
	}

}
