/*
 * Builds a MediaPlayer for a resource id addressed by an android.resource URI. It stores the
 * stream's current volume and sets the stream to AUDIO_VOLUME before preparing synchronously. Any
 * of the caught exceptions leaves player null, so start does nothing and stop only restores the
 * stored volume. stop must be called to put the volume back and release the player.
 */
package jp.garvafen.applabo.sipapptest;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

import jp.co.bravino.Util.LogUtil;

/**
 * Plays one raw resource on STREAM_TYPE at AUDIO_VOLUME and restores the previous stream volume on
 * stop, which also releases the player.
 */
public class MgiAudioPlayer{
	// --------------------------------------------------------------------------------------------------------------------------
	// Constants
	// --------------------------------------------------------------------------------------------------------------------------
	private final static String TAG_NAME="MgiAudioPlayer"; // ログタグ
	// --------------------------------------------------------------------------------------------------------------------------
	// Properties
	// --------------------------------------------------------------------------------------------------------------------------
    private MediaPlayer player;
    private Context context;
    /**
     * Stream volume captured by setVolume just before it is overwritten, and written back by stop.
     */
    private int originallyVolume;
    /**
     * Static, so every instance plays on and adjusts the same stream.
     */
    private static int STREAM_TYPE;
    /**
     * An absolute volume index on the stream, not a fraction; 1 sets the stream to its first step
     * above silence.
     */
    private static int AUDIO_VOLUME = 1;

    // --------------------------------------------------------------------------------------------------------------------------
	// Public methods
	// --------------------------------------------------------------------------------------------------------------------------

    public MgiAudioPlayer(Context aContext, int resId){
        try{
            context = aContext;
            player = new MediaPlayer();
            Uri uri = Uri.parse("android.resource://" + aContext.getPackageName() + "/" + resId);
            player.setDataSource(aContext, uri);
            player.setAudioStreamType(STREAM_TYPE);
            setVolume();
            // prepare is synchronous and blocks the calling thread until the resource is ready.
            player.prepare();
        }catch(IllegalArgumentException e){
        	LogUtil.w(TAG_NAME, "Exception: " + e);
            player = null;
        }catch(SecurityException e){
        	LogUtil.w(TAG_NAME, "Exception: " + e);
        	player = null;
        }catch(IllegalStateException e){
        	LogUtil.w(TAG_NAME, "Exception: " + e);
        	player = null;
        }catch (IOException e) {
        	LogUtil.w(TAG_NAME, "Exception: " + e);
        	player = null;
		}
    }

    public void start(){
        if(player != null){

            player.start();
        }
    }

    public void stop(){
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The volume is restored even when the player was never created, so stop also works after
        // a failed construction.
        audioManager.setStreamVolume(STREAM_TYPE, originallyVolume, 0);
        if(player != null){

            player.stop();
            // After release the player is nulled, so a second stop skips the player calls.
            player.release();
            player = null;
        }
    }

    /**
     * Called once from the constructor before prepare, so the volume has already changed when
     * preparation fails.
     */
    private void setVolume(){

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        originallyVolume = audioManager.getStreamVolume(STREAM_TYPE);//現在のボリュームを取得
        audioManager.setStreamVolume(STREAM_TYPE, AUDIO_VOLUME, 0);//ボリュームを指定に変更
    }
}
