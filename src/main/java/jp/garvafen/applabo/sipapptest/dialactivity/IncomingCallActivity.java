/*
 * Shows an incoming call, taking the caller name from the FROM_USER_NAME extra that DialActivity
 * sets. Accept calls SipService.accept, and the call then moves through callStateChanged. There,
 * BUSY switches audio and moves to the talking screen, WAIT_BUSY is ignored and any other state
 * ends the call. Decline, a connection failure and a close request all go through closeView, which
 * ends talk audio, detaches the SIP delegate, sends bye and returns to the dial screen.
 */
package jp.garvafen.applabo.sipapptest.dialactivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import jp.co.bravino.SipApi.SipCallState;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.garvafen.applabo.sipapptest.MgiAudioManager;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

public class IncomingCallActivity extends SipCommonActivity {

    private static final String TAG_NAME = "DialActivity";
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG_NAME, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sip_incoming);
        ((TextView)(findViewById(R.id.textViewTitle))).setText(R.string.titleSipPhone);

        String fromUserName = getIntent().getStringExtra("FROM_USER_NAME");
        ((TextView)(findViewById(R.id.textIncomingUsername))).setText("SIP:" + fromUserName);

        setOnClickListenerAccept();
        setOnClickListenerDecline();

        initializeView();
    }

    @Override
    protected void onResume() {
        LogUtil.i(TAG_NAME, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogUtil.i(TAG_NAME, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG_NAME, "onDestroy");
        finalizeView();
        super.onDestroy();
    }

    private void setOnClickListenerAccept() {
        final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnAccept);
        btn.setEnabled(true);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SipService.accept();
            }
        });
    }

    private void setOnClickListenerDecline() {
        final OriginalBtn btn = (OriginalBtn) findViewById(R.id.btnDecline);
        btn.setEnabled(true);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeView();
            }
        });
    }

    @Override
    public void connectionFailed() {
        LogUtil.i(TAG_NAME, "connectionFailed");
        super.connectionFailed();
        closeView();
    }

    @Override
    public void closeIncomingCallSheet() {
        LogUtil.i(TAG_NAME, "closeIncomingCallSheet");
        super.closeIncomingCallSheet();
        closeView();
    }

    @Override
    public void callStateChanged(String callState) {
        super.callStateChanged(callState);

        // The state arrives as a decimal string; the switch below runs on the main thread through
        // the handler.
        final int state = Integer.valueOf(callState).intValue();
        final MgiAudioManager mam = MgiAudioManager.sharedManager();
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch ( state ) {
                    case SipCallState.BUSY:
                        mam.setAudioModePrepareTalk(true);
                        Intent intent = new Intent(IncomingCallActivity.this, TalkingActivity.class);
                        prepareForTransition(intent);
                        break;

                    // WAIT_BUSY is left alone so the screen stays up; without this case it would
                    // fall to default and hang up.
                    case SipCallState.WAIT_BUSY:
                        break;

                    // Any other state closes the screen and sends bye.
                    default:
                        closeView();
                        break;
                }
            }
        });
    }

    private void closeView() {
        MgiAudioManager.sharedManager().setAudioModeEndTalk();
        // Cleared before bye, so state callbacks are no longer routed to this activity while it
        // hangs up.
        SipService.setDelegate(null);
        SipService.bye();
        // Only the transition is posted; the audio and SIP calls above run on whichever thread
        // called closeView.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(IncomingCallActivity.this, DialActivity.class);
                prepareForTransition(intent);
            }
        });
    }
}
