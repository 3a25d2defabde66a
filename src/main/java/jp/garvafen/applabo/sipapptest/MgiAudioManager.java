/*
 * Switches the device audio state through the phases of a call. Before a call and after it ends
 * the mode is normal; while preparing and talking it is communication. Around these changes the
 * manager turns the speaker off, sets the player stream volume and takes or releases audio focus.
 * One shared instance holds a Context that setContext must supply first; until then every method
 * returns without doing anything.
 */
package jp.garvafen.applabo.sipapptest;

import android.content.Context;
import android.media.AudioManager;

import jp.co.bravino.MediaCtrler.MediaCtrlerConf;
import jp.co.bravino.Util.LogUtil;

public class MgiAudioManager {
	
	private Context context;

	private static final int APP_AUDIO_MODE_INITIAL = AudioManager.MODE_NORMAL;
	private static final int APP_AUDIO_MODE_IN_TALKING = AudioManager.MODE_IN_COMMUNICATION;

	// singleton
	private static MgiAudioManager instance = null;
	private MgiAudioManager(){
	}
	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized MgiAudioManager sharedManager(){
		if (instance == null) {
			instance = new MgiAudioManager();
		}
		return instance;
	}
	public void setContext(Context context){
    	this.context = context;
	}
	/**
	 * 着信待受、発信前後の状態
	 */
	public void setAudioModeBeforeTalk() {
		
        if (context == null) {
        	
        	return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// The mode is written only when it differs from the target, which leaves an already
		// correct mode untouched.
		if (audioManager.getMode() != APP_AUDIO_MODE_INITIAL) {
			audioManager.setMode(APP_AUDIO_MODE_INITIAL);
		}

		LogUtil.i("","audio mode="+audioManager.getMode());
	}
	/**
	 * activate指示があった状態
	 * @param isSPForRec　録音モード
	 */
	public void setAudioModePrepareTalk(boolean isSPForRec) {
		
        if (context == null) {
        	
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		if (audioManager.getMode() != APP_AUDIO_MODE_IN_TALKING) {
			audioManager.setMode(APP_AUDIO_MODE_IN_TALKING);
		}

		LogUtil.i("","audio mode="+audioManager.getMode());
		// The speaker is forced off here, so a call always starts on the earpiece unless
		// setSpeaker turns it back on later.
		if(audioManager.isSpeakerphoneOn()){
			audioManager.setSpeakerphoneOn(false);
		}
		if(!isSPForRec){
			// Unless in recording mode, the player stream is muted at index 0; flags 0 means no
			// volume UI is shown.
			audioManager.setStreamVolume(MediaCtrlerConf.getAudioPlayerStreamType(), 0, 0);
		}
	}
	/**
	 * プレイヤー起動後
	 * 
	 * @param isSPForRec　録音モード
	 */
	public void setAudioModeInTalk(boolean isSPForRec) {
        if (context == null) {
        	
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The null listener means no focus-change callbacks arrive. The result is only logged, and
		// the mode and volume changes below run whether or not focus was granted.
		int result = audioManager.requestAudioFocus(null, MediaCtrlerConf.getAudioPlayerStreamType(), AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			LogUtil.i("","requestAudioFocus result = AUDIOFOCUS_REQUEST_GRANTED");
		} else {
			LogUtil.i("","requestAudioFocus result = " + result);
		}

		if (audioManager.getMode() != APP_AUDIO_MODE_IN_TALKING) {
			audioManager.setMode(APP_AUDIO_MODE_IN_TALKING);
		}

		LogUtil.i("","audio mode="+audioManager.getMode());
		
		if(!isSPForRec){
			// Raises the player stream to the highest index the device reports for it, for example
			// from 0 to 15 on a device whose maximum is 15.
			audioManager.setStreamVolume(MediaCtrlerConf.getAudioPlayerStreamType(), audioManager.getStreamMaxVolume(MediaCtrlerConf.getAudioPlayerStreamType()), 0);
		}
		LogUtil.i("","audio getStreamVolume="+audioManager.getStreamVolume(MediaCtrlerConf.getAudioPlayerStreamType()));
	}
	
	/*
	 * resetAppState
	 */
	public void setAudioModeEndTalk() {
		
        if (context == null) {
        	
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if(audioManager.isSpeakerphoneOn()){
			audioManager.setSpeakerphoneOn(false);
		}
		LogUtil.i("","audio isSpeakerphoneOn="+audioManager.isSpeakerphoneOn());
		if (audioManager.getMode() != APP_AUDIO_MODE_INITIAL) {
			audioManager.setMode(APP_AUDIO_MODE_INITIAL);
		}
		LogUtil.i("","audio mode="+audioManager.getMode());

		// Passing null matches the null listener given to requestAudioFocus in setAudioModeInTalk.
		int result = audioManager.abandonAudioFocus(null);

		if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			LogUtil.i("","abandonAudioFocus result = AUDIOFOCUS_REQUEST_FAILED");
		} else if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			LogUtil.i("","abandonAudioFocus result = AUDIOFOCUS_REQUEST_GRANTED");
		} else {
			LogUtil.i("","abandonAudioFocus result = " + result);
		}

	}
		
	public void setSpeaker(boolean isSpeakerEnable){
        if (context == null) {
        	
            return;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(isSpeakerEnable);
	}
}
