/*
 * Shows the stored SIP username and offers a back button and a privacy policy link. On setup it
 * detaches the SIP delegate and stops the SIP monitor. Going back to the dial screen sets the
 * changed flag when a username is stored, which makes DialActivity's initializeView start the
 * monitor and push SIP settings again.
 */
package jp.garvafen.applabo.sipapptest.dialactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.garvafen.applabo.sipapptest.R;

public class SettingsActivity extends SipCommonActivity {

    private static final String TAG_NAME = "SettingsActivity";
    private UserSettingsInfo settingsInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.i(TAG_NAME, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sip_settings);

        settingsInfo = UserSettingsInfo.getUserDefaults(this);
        ((TextView)findViewById(R.id.textSipUsername)).setText("SIP:" + settingsInfo.getUsername());

        setOnClickListenerBack();
        setOnClickListenerPrivacyPolicy();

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

    private void setOnClickListenerBack() {
        final Button btn = (Button) findViewById(R.id.btnBack);
        btn.setEnabled(true);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( settingsInfo != null ) {
                    // The flag is set only for a non-empty username; with none, the back button
                    // returns without requesting reconfiguration.
                    if (settingsInfo.getUsername() != null && settingsInfo.getUsername().length() != 0) {
                        UserSettingsInfo.setChgSipInfo(true);
                    }
                }
                Intent intent = new Intent(SettingsActivity.this, DialActivity.class);
                prepareForTransition(intent);
            }
        });
    }

    private void setOnClickListenerPrivacyPolicy() {
        TextView textView = (TextView)findViewById(R.id.textPrivacyPolicy);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the policy page with whichever app handles ACTION_VIEW for a web address.
                Uri uri = Uri.parse("https://privacy.phoneapp.example/index.html");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void initializeView() {
        super.initializeView();
        // Pairs with DialActivity.initializeView, which starts the monitor again when the changed
        // flag is set.
        SipService.setDelegate(null);
        SipService.stopMonitor();
    }

    @Override
    protected void finalizeView() {
        super.finalizeView();
    }
}
