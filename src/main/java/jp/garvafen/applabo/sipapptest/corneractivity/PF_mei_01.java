/*
 * Plays a voice message on a four-button screen and turns each press into a tone string sent
 * through the inherited sendNumbers, sometimes followed by a delayed switch to another screen. The
 * set* overrides give every button a subtitle plus enabled and disabled images, and the matching
 * on* overrides handle presses. Button 1 leads to PF_mei_02 and button 2 to PF_mei_03. Button 4 is
 * switched on by the next and replay presses and off by its own press. The inherited viewingInfo
 * decides whether the right footer moves to the next message or ends at the top menu.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

// メイン画面
// 音声メッセージ再生
public class PF_mei_01 extends ComVC_4Btn {

    @Override
    protected void createActivity() {
        super.createActivity();

        TextView tv_title = (TextView)findViewById(R.id.textViewTitle);
        tv_title.setText(R.string.titlePFmei);
        ImageView iv_icon = (ImageView)findViewById(R.id.imageViewIcon);
        iv_icon.setImageResource(R.drawable.status_profileplaying);
        {
            ImageView iv = (ImageView)findViewById(R.id.imageViewPagecontrol);
            // Each screen in this flow passes 9 here with its own second value: PF_mei_02 to
            // PF_mei_07 and the ok and again screens use 2 to 9, one each, so this screen holds 1.
            addImageViewPageControl(iv, 9, 1);
        }

        // スワイプ動作の許可
        setSwipeGestureInfo(true, false);
    }

    @Override
    protected void initializeView() {
        super.initializeView();
        startTalkTimeTimer(0);
    }

    @Override
    protected void updateTime() {
        super.updateTime();
        // The helper gets 5, the same boundary PF_mei_02 and PF_mei_03 apply by hand; they keep
        // their button off while startTime is 5 or less and turn it on at 6.
        controlAllBtnsInUpdateTime(5);
    }

    /**
     * Every set* override here follows one pattern: a subtitle string, then the image for the
     * enabled state and the image for the disabled state.
     */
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
    protected void setBtn1(OriginalBtn btn) {
        btn.setSubTitle(getString(R.string.subtitle_btn_call));

        btn.setResidEnabled(R.drawable.botton_call);
        btn.setResidDisabled(R.drawable.bottondown_call);
    }

    @Override
    protected void setBtn2(OriginalBtn btn) {
        btn.setSubTitle(getString(R.string.subtitle_btn_reply));

        btn.setResidEnabled(R.drawable.botton_reply);
        btn.setResidDisabled(R.drawable.bottondown_reply);
    }

    @Override
    protected void setBtn3(OriginalBtn btn) {
        btn.setSubTitle(getString(R.string.subtitle_btn_replay));

        btn.setResidEnabled(R.drawable.botton_replay);
        btn.setResidDisabled(R.drawable.bottondown_replay);
    }

    @Override
    protected void setBtn4(OriginalBtn btn) {
        btn.setSubTitle(getString(R.string.subtitle_btn_playclose));

        btn.setResidEnabled(R.drawable.botton_playclose);
        btn.setResidDisabled(R.drawable.bottondown_playclose);
    }

    @Override
    protected void onFooterLeft(OriginalBtn btn) {
        super.topMenuWithBtn(btn);
    }

    @Override
    protected void onFooterRight(OriginalBtn btn) {
        // Button 4 is switched on before the delayed call is built, so the isEnabled() read for
        // its last argument is true and the delay keeps it on; the other four buttons are forced
        // on after 3.
        chgStateBtn4(true);
        enabledBtnsWithDelayTime(3, (OriginalBtn)findViewById(R.id.btnFooterRight), true,
                			((OriginalBtn)findViewById(R.id.btnBtn1)), true, (OriginalBtn)findViewById(R.id.btnBtn2), true,
                			(OriginalBtn)findViewById(R.id.btnBtn3), true, (OriginalBtn)findViewById(R.id.btnBtn4),
                			((OriginalBtn)findViewById(R.id.btnBtn4)).isEnabled());

        // 次のメッセージに再生を遷移する場合
        if(viewingInfo.isNextEnabled()) {
            // 次のメッセージを再生済みのメッセージ件数に加算
            viewingInfo.incrementPlayedCnt(this);
            // With false, sendNumbers leaves the button off after the tone; the delayed enable
            // above turns it back on.
            super.sendNumbers("#", btn, false);
       // 次のメッセージがない(表示中のメッセージがメッセージの最後)の場合
        } else {
        	// With no next message the button goes off at once, so it cannot be pressed again
        	// while topMenuDelayed waits getEndShowTime before leaving.
        	btn.setEnabled(false);
            super.topMenuDelayed(viewingInfo.getEndShowTime(), false);
        }
    }

    @Override
    protected void onBtn1(OriginalBtn btn) {

        // The tone goes out first, then PF_mei_02 opens after a delay of 1; onBtn2 keeps the same
        // order with "8#8" and PF_mei_03.
        super.sendNumbers("7#7", btn, true);
        tranNextView();
    }

    @Override
    protected void onBtn2(OriginalBtn btn) {

        super.sendNumbers("8#8", btn, true);
        tranRecView();
    }

    @Override
    protected void onBtn3(OriginalBtn btn) {
        // 再生終了ボタンを有効にする
        chgStateBtn4(true);
        // Same delayed enable as onFooterRight, but with no viewingInfo branch; "6#6" is sent
        // after the delay is scheduled.
        enabledBtnsWithDelayTime(3, (OriginalBtn)findViewById(R.id.btnFooterRight), true,
                			((OriginalBtn)findViewById(R.id.btnBtn1)), true, (OriginalBtn)findViewById(R.id.btnBtn2), true,
                			(OriginalBtn)findViewById(R.id.btnBtn3), true, (OriginalBtn)findViewById(R.id.btnBtn4),
                			((OriginalBtn)findViewById(R.id.btnBtn4)).isEnabled());

        super.sendNumbers("6#6", btn, true);
    }

    @Override
    protected void onBtn4(OriginalBtn btn) {
        // Button 4 disables itself and, with false, stays off after the tone until onBtn3 or
        // onFooterRight switches it back on.
        chgStateBtn4(false);
        super.sendNumbers("#", btn, false);
    }

    @Override
    protected void tranNextView() {
        super.nextViewDelayed(new Intent(this, PF_mei_02.class), 1);
    }

    /**
     * 録音画面へ遷移する
     */
    private void tranRecView() {
        super.nextViewDelayed(new Intent(this, PF_mei_03.class), 1);
    }

	// Private Function

    /**
     * 再生終了ボタンの有効/無効の切り替え.
     * @param _state 設定する有効状態
     */
    private void chgStateBtn4(boolean _state) {
        OriginalBtn btn = (OriginalBtn)findViewById(R.id.btnBtn4);
        btn.setEnabled(_state);
    }
}
