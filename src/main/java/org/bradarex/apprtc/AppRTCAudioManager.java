package org.bradarex.apprtc;

import android.content.Context;
import android.media.AudioManager;

import jp.co.bravino.Util.LogUtil;

/**
 * Puts the platform audio into communication mode for the length of a call and restores the
 * previous mode and speakerphone state afterwards.
 */
public class AppRTCAudioManager {
    private static final String TAG = AppRTCAudioManager.class.getSimpleName();

    /**
     * Null when the service is unavailable. init then does nothing, and so does close, because
     * initialized stays false.
     */
    private final AudioManager audioManager;
    private final boolean defaultSpeakerPhone;
    private final Runnable onStateChangeListener;

    private boolean initialized = false;
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;

    public static AppRTCAudioManager create(Context context, boolean speakerPhone, Runnable onStateChange) {
        return new AppRTCAudioManager(context, speakerPhone, onStateChange);
    }

    private AppRTCAudioManager(Context context, boolean speakerPhone, Runnable onStateChange) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.defaultSpeakerPhone = speakerPhone;
        this.onStateChangeListener = onStateChange;
    }

    /**
     * Saves the current mode and speakerphone state, then switches to MODE_IN_COMMUNICATION with
     * the speakerphone requested at create. Does nothing when already initialized.
     */
    public void init() {
        LogUtil.d(TAG, "");
        // Repeated init must not overwrite the saved state with the communication mode it set
        // itself.
        if (initialized || audioManager == null) {
            return;
        }

        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(defaultSpeakerPhone);
        initialized = true;
        notifyStateChange();
    }

    /**
     * Restores the mode and speakerphone state saved by init.
     */
    public void close() {
        LogUtil.d(TAG, "");
        if (!initialized) {
            return;
        }

        // Undoes init in reverse order: speakerphone first, then mode.
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMode(savedAudioMode);
        // After close, a new init saves the state current at that time.
        initialized = false;
    }

    public void setSpeakerphoneOn(boolean on) {
        LogUtil.d(TAG, "on=" + on);
        // An unchanged value returns early, so the listener fires only on a real change.
        if (audioManager == null || audioManager.isSpeakerphoneOn() == on) {
            return;
        }
        audioManager.setSpeakerphoneOn(on);
        notifyStateChange();
    }

    private void notifyStateChange() {
        if (onStateChangeListener != null) {
            onStateChangeListener.run();
        }
    }
}
