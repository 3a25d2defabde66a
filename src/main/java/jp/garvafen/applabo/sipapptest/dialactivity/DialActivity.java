/*
 * Drives the dial-pad screen. On create it starts the SIP service and fetches an account from the
 * server through SipAccount. It saves that account's username and codec into the stored user
 * settings, then wires the keypad, delete, settings and call buttons. Digits build up in
 * dialNumbersStr, which every edit writes back to the on-screen text, and the call button passes
 * that string to SipService.invite. Call-state callbacks are posted to the handler, where IDLE
 * re-enables calling, BUSY moves to the talking screen and any other state disables the call
 * button. While resumed, a daemon timer re-registers with the SIP server every 30 seconds.
 */
package jp.garvafen.applabo.sipapptest.dialactivity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.bravino.SipApi.SipCallState;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.SipServiceConf;
import jp.co.bravino.a9softphoneapi.SipSettingsInfo;
import jp.garvafen.applabo.sipapptest.AppConst;
import jp.garvafen.applabo.sipapptest.AppUtil;
import jp.garvafen.applabo.sipapptest.MgiAudioManager;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.corneractivity.RejectDialogFragment;

public class DialActivity extends SipCommonActivity {

    private static final String TAG_NAME = "DialActivity";
    private RejectDialogFragment mRejectDialogFragment;
    /**
     * Set on each timer start so the first tick of the register timer is skipped; written by
     * startRegisterTimer and read on the timer's own thread.
     */
    private boolean isFirstTimer;
    private Timer registerTimer;
    /**
     * Digits and symbols entered so far; seeded from the text view's initial content and kept in
     * step with it by setTextDialNumber.
     */
    private String dialNumbersStr;
    /**
     * Repeating delete started by a long press; kept so the touch listener can cancel it when the
     * finger lifts.
     */
    private ContinuouslyDelete deleter;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the main
     * looper.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG_NAME, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sip_dial);
        ((TextView)(findViewById(R.id.textViewTitle))).setText(R.string.titleSipPhone);
        // Starts the SIP service and sets its RTP timeout, ringing pause and disconnect-on-end
        // behaviour from app constants.
        startService(new Intent(getApplicationContext(), SipService.class));
        SipService.setConf(new SipServiceConf(AppConst.SIPSERVICE_RTP_TIMEOUT, AppConst.SIPSERVICE_PAUSE_ON_CALLSTATERINGING, AppConst.SIPSERVICE_DISCONNECT_ON_SIPMSGENDED));
        // Marks SIP info as changed so initializeView, at the end of onCreate, starts the monitor
        // and sends the account settings to SipService.
        UserSettingsInfo.setChgSipInfo(true);

        UserSettingsInfo settingsInfo = UserSettingsInfo.getUserDefaults(this);
        // Blocks this thread for up to about five seconds while SipAccount waits for the server
        // reply; a null map means no usable account was returned.
        HashMap<String, String> progInfo = new SipAccount().getDummySipInfo(this);
        String username = progInfo == null ? null : progInfo.get(SipAccount.KEY_OF_SIPACCOUNT_USERNAME);
        // When no account map exists, null is passed to the codec lookup.
        int codec = AppUtil.getAudioCodecWithServerValue(progInfo == null ? null : progInfo.get(SipAccount.KEY_OF_SIP_CODEC));

        // Without a username the stored settings keep their previous username and codec, and a
        // short toast says no number is available.
        if( username == null ) {
            Toast.makeText(this, "利用可能な番号がありません", Toast.LENGTH_SHORT).show();
        } else {
            settingsInfo.setUsername(username);
            settingsInfo.setCodecType(codec);
            UserSettingsInfo.setChgSipInfo(true);
        }

        // Saved before initializeView runs, which reads SIP info back through UserSettingsInfo.
        UserSettingsInfo.setUserDefaults(settingsInfo, this);

        setOnClickListenerEditDialNumbers();
        setOnClickListenerDeleteDialNumbres();
        setOnClickListenerShowSettings();
        setOnClickListenerCall();

        // Must come after the listeners: it calls callStateChanged, whose posted runnable may
        // replace the call button's listener via setOnClickListenerCall or
        // setOnClickListenerDisabled.
        initializeView();
    }

    @Override
    protected void onResume() {
        LogUtil.i(TAG_NAME, "onResume");
        super.onResume();
        // Restarts the register timer on every resume; onPause cancels it, so registration
        // refreshes happen only while this screen is in front.
        startRegisterTimer();
    }

    @Override
    protected void onPause() {
        LogUtil.i(TAG_NAME, "onPause");
        // Cancelling stops further ticks; a new Timer is built on resume because a cancelled Timer
        // cannot be rescheduled.
        if( registerTimer != null ) {
            registerTimer.cancel();
        }
        if( mRejectDialogFragment != null ) {
            LogUtil.i(TAG_NAME, "mRejectDialogFragment dissmiss");
            mRejectDialogFragment.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishes the activity whenever it stops being visible, so coming back here always goes
        // through onCreate, which fetches an account again.
        finish();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG_NAME, "onDestroy");
        finalizeView();
        super.onDestroy();
    }

    /**
     * Binds keypad indices 0 to 11 so that 0 to 9 append that digit, 10 appends '*' and 11 appends
     * '#'. For example, pressing 1, 0 then # turns an empty buffer into "10#". Any index with no
     * mapped button id is skipped.
     */
    private void setOnClickListenerEditDialNumbers() {
        TextView textDialNumber = (TextView)findViewById(R.id.textDialNumbers);
        // Seeds the buffer from whatever text the layout shows, so the first key press appends to
        // it.
        dialNumbersStr = textDialNumber.getText().toString();

        for(int i=0; i<12; i++) {
            // Copied to a final local so each anonymous listener captures its own index.
            final int number = i;
            int btnRid = getBtnRid(i);
            if( btnRid == 0 ) {
                continue;
            }

            Button btn = (Button)findViewById(btnRid);
            btn.setEnabled(true);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( number < 10 ) {
                        dialNumbersStr += String.valueOf(number);
                    } else if( number == 10 ) {
                        dialNumbersStr += "*";
                    } else if( number == 11 ) {
                        dialNumbersStr += "#";
                    }
                    setTextDialNumber();
                }
            });
        }
    }

    /**
     * A single tap removes one character; a long press starts ContinuouslyDelete, which removes
     * one more every 100 ms until the touch ends.
     */
    private void setOnClickListenerDeleteDialNumbres() {
        final TextView textDialNumbers = (TextView)findViewById(R.id.textDialNumbers);
        final ImageButton btnDelete = (ImageButton)findViewById(R.id.btnDelete);
        btnDelete.setEnabled(true);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteNumber();
            }
        });
        btnDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A fresh task each time, since an AsyncTask can be executed only once; the field
                // then points at the newest task.
                deleter = new ContinuouslyDelete(textDialNumbers);
                deleter.execute();
                // Returning true consumes the long press, so the single-tap delete does not also
                // fire on release.
                return true;
            }
        });
        btnDelete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Releasing the finger, or a cancelled touch, stops the repeating delete; returning
                // false lets the click and long-click listeners still receive the events.
                if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ) {
                    if( deleter != null ) {
                        // cancel(true) interrupts the sleeping background thread, which then
                        // returns, so no further deletes are published.
                        deleter.cancel(true);
                    }
                }
                return false;
            }
        });
    }

    private void setOnClickListenerShowSettings() {
        final Button btn = (Button) findViewById(R.id.btnSettings);
        btn.setEnabled(true);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DialActivity.this, SettingsActivity.class);
                // The button is disabled once the transition is requested so repeated taps do not
                // request it again.
                prepareForTransition(intent);
                btn.setEnabled(false);
            }
        });
    }

    private void setOnClickListenerCall() {
        final Button btn = (Button) findViewById(R.id.btnCurrent);
        btn.setEnabled(true);
        btn.setAlpha(255f);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null buffer goes to inviteStartFailed instead of inviting; an empty string is
                // still passed to invite.
                if( dialNumbersStr == null ) {
                    inviteStartFailed();
                } else {
                    SipService.invite(dialNumbersStr);
                }
            }
        });
    }

    /**
     * Greys out the call button and gives it a no-op listener, used for every call state except
     * IDLE and BUSY; setOnClickListenerCall restores both.
     */
    private void setOnClickListenerDisabled() {
        final Button btn = (Button) findViewById(R.id.btnCurrent);
        btn.setEnabled(false);
        btn.setAlpha(0.5f);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void showIncomingCallSheet(final String fromUserName) {
        LogUtil.i(TAG_NAME, "showIncomingCallSheet:" + fromUserName);
        // Posted through the handler so the transition runs on the main thread; the caller name
        // reaches the incoming-call screen as the FROM_USER_NAME extra.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(DialActivity.this, IncomingCallActivity.class);
                intent.putExtra("FROM_USER_NAME", fromUserName);
                prepareForTransition(intent);
            }
        });
    }

    @Override
    public void callStateChanged(String callState) {
        super.callStateChanged(callState);

        // The state arrives as a decimal string; a non-numeric value throws NumberFormatException
        // here, before anything is posted.
        final int state = Integer.valueOf(callState).intValue();
        final MgiAudioManager mam = MgiAudioManager.sharedManager();
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case SipCallState.IDLE:
                        mam.setAudioModeBeforeTalk();
                        setOnClickListenerCall();
                        break;

                    // BUSY switches audio to talk mode and hands over to the talking screen.
                    case SipCallState.BUSY:
                        mam.setAudioModePrepareTalk(true);
                        Intent intent = new Intent(DialActivity.this, TalkingActivity.class);
                        prepareForTransition(intent);
                        break;

                    default:
                        setOnClickListenerDisabled();
                        break;
                }
            }
        });
    }

    @Override
    protected void initializeView() {
        super.initializeView();

        // Clears the sound-vanish flag and turns the speaker off each time the view is set up.
        SipService.setSoundVanish(false);
        SipService.setSpeaker(false, this);

        // Reconfigures SIP only when the flag is set, then clears it, so later setups skip this
        // block until another screen sets the flag again.
        if( UserSettingsInfo.isChgSipInfo() ) {
            SipService.startMonitor();

            // The stored account is completed with a fixed password, server, TCP transport and
            // DTMF type before SipService receives it; if it is null nothing is sent, but the flag
            // is still cleared.
            SipSettingsInfo sipinfo = UserSettingsInfo.getSipInfo(this);
            if( sipinfo != null ) {
                sipinfo.setPass("<SIP_PASSWORD>");
                sipinfo.setServAddr("sip.callhost.example");sipinfo.setServPort(5060);
                sipinfo.setUseTransportTCP(true);
                sipinfo.setDtmfType(2);
                SipService.setSipInfo(sipinfo);
            }
            UserSettingsInfo.setChgSipInfo(false);
        }

        // Applies the current call state at once so the call button matches it without waiting for
        // the next callback.
        callStateChanged(SipService.callStateStr());
    }

    @Override
    protected void finalizeView() {
        super.finalizeView();
    }

    /**
     * Schedules privateRegister on a daemon timer every 30 seconds, starting at 30 seconds;
     * because isFirstTimer swallows the first tick, the first registration goes out at 60 seconds
     * and then every 30.
     */
    private void startRegisterTimer() {
        isFirstTimer = true;
        if( registerTimer != null ) {
            registerTimer.cancel();
        }
        registerTimer = new Timer(true);
        registerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                privateRegister();
            }
        }, 30000, 30000);
    }

    /**
     * Runs on the timer thread, not the main thread.
     */
    private void privateRegister() {
        LogUtil.i(TAG_NAME, "privateRegister");
        if(isFirstTimer) {
            isFirstTimer = false;
            return;
        }
        SipService.registerServer();
    }

    /**
     * Maps a keypad index to a view id: 0 to 9 for the digits, 10 for asterisk, 11 for sharp and
     * 12 for delete; any other value gives 0, which callers treat as no button.
     */
    private int getBtnRid(int number) {
        //  id 番号を取得
        int rid = 0;
        switch(number) {
            case 0: rid = R.id.btnZero; break;
            case 1: rid = R.id.btnOne; break;
            case 2: rid = R.id.btnTwo; break;
            case 3: rid = R.id.btnThree; break;
            case 4: rid = R.id.btnFour; break;
            case 5: rid = R.id.btnFive; break;
            case 6: rid = R.id.btnSix; break;
            case 7: rid = R.id.btnSeven; break;
            case 8: rid = R.id.btnEight; break;
            case 9: rid = R.id.btnNine; break;
            case 10: rid = R.id.btnAst; break;
            case 11: rid = R.id.btnSharp; break;
            case 12: rid = R.id.btnDelete; break;
        }
        return rid;
    }

    private void deleteNumber() {
        // Does nothing on an empty buffer; otherwise it drops the last character, so "10#" becomes
        // "10".
        if( dialNumbersStr.length() > 0 ) {
            dialNumbersStr = dialNumbersStr.substring(0, dialNumbersStr.length() - 1);
            setTextDialNumber();
        }
    }

    private void setTextDialNumber() {
        TextView textDialNumber = (TextView)findViewById(R.id.textDialNumbers);
        textDialNumber.setText(dialNumbersStr);
        LogUtil.i(TAG_NAME, "dialNumbersStr=" + dialNumbersStr);
    }

    /**
     * Background loop that wakes every INTERVAL ms and publishes a progress tick; each tick runs
     * deleteNumber on the main thread.
     */
    private class ContinuouslyDelete extends AsyncTask<Void, Void, Void> {
        private static final int INTERVAL = 100; //msec
        private TextView textDialNumbers;

        public ContinuouslyDelete (TextView textDialNumbers) {
            this.textDialNumbers = textDialNumbers;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Exits on cancel, either at this check or through the interrupt that cancel(true)
            // raises during the sleep.
            while( !isCancelled() ) {
                try {
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException e) {
                    return null;
                }
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the main thread, so the buffer and its text view are only changed there.
            deleteNumber();
        }
    }
}
