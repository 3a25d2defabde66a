/*
 * Overlays a settings panel on the current activity's content view and holds the app's
 * audio-volume slider value and speakerphone choice. Both are kept in the default
 * SharedPreferences as strings. sharedManager builds the single instance once and loads the saved
 * values into it. setRootView must run before showView or closeView, because it inflates the panel
 * and wires every listener. Slider moves change the player volume at once through chgVolume, which
 * also records the current value; Save persists that value, while Cancel moves the slider back to
 * the saved value, and that change reapplies the saved volume through the same listener.
 */
package jp.garvafen.applabo.sipapptest;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.garvafen.applabo.sipapptest.originalview.OriginalBtn;

import org.bradarex.apprtc.AppRTCAudioManager;
import org.bradarex.apprtc.SingletonWebRTCFlow;

public class SettingsViewManager {

    private final static String TAG_NAME = "SettingsViewManager";
    private final static int MIN_AUDIO_DB = -60;
    private final static int MAX_AUDIO_DB = 15;
    private final static int DEFAULT_AUDIO_SEEK_BAR_VALUE = 5;

    private static SettingsViewManager instance = null;
    private View view;
    private ViewGroup rootView;
    private Activity currentActivity;

    private boolean isSpeaker;
    private int savedSliderValue;
    private int currentSliderValue;
    private boolean isShow;

    /**
     * Only the first caller's context is used to read preferences; later calls return the same
     * instance whatever context they pass.
     */
    public static synchronized SettingsViewManager sharedManager(Context context) {
        if (instance == null) {
            instance = new SettingsViewManager();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            // The volume is stored as a string, so a stored value that is not an integer makes
            // Integer.valueOf throw here; when no value is stored, "5" is used.
            int savedValue = Integer.valueOf(settings.getString("settingsInfoAudioVolume", String.valueOf(DEFAULT_AUDIO_SEEK_BAR_VALUE)));
            instance.savedSliderValue = savedValue;
            instance.currentSliderValue = savedValue;
            String isSpeaker = settings.getString("settingsInfoUseSpeaker", "false");
            // Boolean.valueOf yields true only for "true" in any case; any other stored text means
            // speaker off.
            instance.isSpeaker = Boolean.valueOf(isSpeaker);
            instance.isShow = false;
        }
        return instance;
    }

    public void setRootView(Activity currentActivity) {
        this.currentActivity = currentActivity;
        // On the first call rootView is still null; on later calls the panel from the previous
        // activity is removed before a new one is inflated.
        if(rootView!=null){
            rootView.removeView(view);
        }
        rootView = (ViewGroup) currentActivity.getWindow().getDecorView()
                .findViewById(android.R.id.content);
        // Inflating with a null parent means the layout's root params are not applied, so
        // MATCH_PARENT params are passed to addView instead.
        view = currentActivity.getLayoutInflater().inflate(R.layout.settings, null);
        rootView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(Color.WHITE);

        // These must follow the inflate, since three of them look up widgets inside the new panel.
        setOnClickListenerCancelSettings();
        setOnClickListenerSaveSettings();
        setOnClickListenerChgSpeaker();
        setOnSeekBarAudioVolumeChangeListener();
    }

    public void showView() {
        view.setVisibility(View.VISIBLE);
        isShow = true;
    }

    public void closeView() {
        isShow = false;
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Sends the saved slider value to the audio player and makes it the current value as well, so
     * a later Save stores it unchanged.
     */
    public void setAudioVolumeLastValue() {
        LogUtil.i(TAG_NAME, "savedSliderValue:" + savedSliderValue);
        chgVolume(savedSliderValue);
    }

    public boolean isSpeaker() {
        return isSpeaker;
    }

    private void setOnClickListenerCancelSettings() {
        OriginalBtn btnCancelSettings = (OriginalBtn) view.findViewById(R.id.btnCancelSettings);
        btnCancelSettings.setEnabled(true);
        btnCancelSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving the slider back to the saved value restores its volume too.
                ((SeekBar) view.findViewById(R.id.seekBarSettingsAudioVolume)).setProgress(savedSliderValue);
                closeView();
            }
        });
    }

    private void setOnClickListenerSaveSettings() {
        OriginalBtn btnSaveSettings = (OriginalBtn) view.findViewById(R.id.btnSaveSettings);
        btnSaveSettings.setEnabled(true);
        btnSaveSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentSliderValue was already set by chgVolume on the last slider change;
                // commit writes the preference synchronously.
                savedSliderValue = currentSliderValue;
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(currentActivity);
                String value = String.valueOf(savedSliderValue);
                settings.edit().putString("settingsInfoAudioVolume", value).commit();
                closeView();
            }
        });
    }

    private void setOnClickListenerChgSpeaker() {
        // Both widgets are looked up in the activity's own layout, not in the panel, so the
        // activity passed to setRootView must contain them.
        final OriginalBtn btnSpeaker = (OriginalBtn) currentActivity.findViewById(R.id.btnSpeaker);
        final ImageView nameOfBtn = (ImageView) currentActivity.findViewById(R.id.imageViewSpeakerName);
        btnSpeaker.setEnabled(true);
        btnSpeaker.setVisibility(View.VISIBLE);
        LogUtil.i(TAG_NAME, "isSpeaker is " + isSpeaker);
        if (isSpeaker) {
            btnSpeaker.setBackgroundResource(R.drawable.bottondown_speakeron);
            nameOfBtn.setImageResource(R.drawable.bottonname_speakeron);
        } else {
            btnSpeaker.setBackgroundResource(R.drawable.botton_speakeroff);
            nameOfBtn.setImageResource(R.drawable.bottonname_speakeroff);
        }
        btnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the settings panel is visible.
                if (isShow) {
                    return;
                }
                // setSpeaker flips isSpeaker only when an audio manager exists, so the drawables
                // below always match the flag as it stands afterwards.
                setSpeaker(currentActivity);
                if (!isSpeaker) {
                    btnSpeaker.setBackgroundResource(R.drawable.botton_speakeroff);
                    nameOfBtn.setImageResource(R.drawable.bottonname_speakeroff);
                } else {
                    btnSpeaker.setBackgroundResource(R.drawable.bottondown_speakeron);
                    nameOfBtn.setImageResource(R.drawable.bottonname_speakeron);
                }
            }
        });
    }

    /**
     * Turns speakerphone on when the flag is false and off when it is true, then flips and
     * persists the flag. With no audio manager it returns without changing anything.
     */
    public void setSpeaker(Context context) {
        AppRTCAudioManager appRTCAudioManager = SingletonWebRTCFlow.sharedInstance().getAudioManager();
        if (null == appRTCAudioManager) {
            return;
        }
        if (isSpeaker) {
            appRTCAudioManager.setSpeakerphoneOn(false);
        } else {
            appRTCAudioManager.setSpeakerphoneOn(true);
        }
        isSpeaker = !isSpeaker;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String value = String.valueOf(isSpeaker);
        settings.edit().putString("settingsInfoUseSpeaker", value).commit();
    }

    private void setOnSeekBarAudioVolumeChangeListener() {
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBarSettingsAudioVolume);
        // The progress is set before the listener is attached, so building the panel does not call
        // chgVolume.
        seekBar.setProgress(savedSliderValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // The fromUser flag is ignored, so programmatic setProgress calls, such as the
                // Cancel reset, also change the volume.
                chgVolume(progress);
            }
        });
    }

    private void chgVolume(int progress) {
        // The lowest slider position sends -1000 rather than the formula's -60 dB.
        if (progress == 0) {
            SipService.chgAudioPlayerVolume(-1000);
        } else {
            SipService.chgAudioPlayerVolume(convertSeekBarValueToAudioDb(progress));
        }
        currentSliderValue = progress;
    }

    /**
     * Maps slider steps to dB in two linear pieces: 12 dB per step up to step 5 and 3 dB per step
     * above it. For example, 1 gives 1*12-60 = -48, 5 gives 0, 6 gives 6*3-15 = 3, and 10 gives
     * 15.
     */
    private int convertSeekBarValueToAudioDb(int progress) {
        // 0..5 → -60..0dB、5..10 → 0..15dB
        int audioDB;
        if (progress > DEFAULT_AUDIO_SEEK_BAR_VALUE) {
            int range = (MAX_AUDIO_DB - 0);
            audioDB = progress * 3 - range;
        } else {
            audioDB = progress * 12 + MIN_AUDIO_DB;
        }
        LogUtil.i(TAG_NAME, String.format("AudioVolume:%d->%d", progress, audioDB));
        return audioDB;
    }

    public boolean isShow() {
        return isShow;
    }

}
