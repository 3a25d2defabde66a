/*
 * Fixed audio settings for call audio: playback on the voice-call stream and capture from the
 * voice-communication source, both mono 16-bit PCM at 8000 Hz, plus flags that switch on echo
 * cancelling, noise suppression and automatic gain control.
 */
package jp.co.bravino.MediaCtrler;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

/**
 * 音声の入出力設定（8kHz モノラル 16bit の通話音声）
 */
public class MediaCtrlerConf {

    /**
     * Both buffer-size queries use this rate, so playback and capture buffers are sized for the
     * same rate.
     */
    private static final int SAMPLE_RATE = 8000;

    public static int getAudioPlayerStreamType() {
        return AudioManager.STREAM_VOICE_CALL;
    }

    public static int getAudioPlayerChannel() {
        return AudioFormat.CHANNEL_OUT_MONO;
    }

    /**
     * Takes the platform minimum for 8000 Hz mono 16-bit output, raised to at least 1280 bytes
     * (320 * 4); a negative error result from getMinBufferSize also becomes 1280.
     */
    public static int getAudioPlayerBufSize() {
        return Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, getAudioPlayerChannel(),
                AudioFormat.ENCODING_PCM_16BIT), 320 * 4);
    }

    public static int getAudioRecorderSource() {
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }

    public static int getAudioRecorderChannel() {
        return AudioFormat.CHANNEL_IN_MONO;
    }

    /**
     * Capture follows the same rule: the AudioRecord minimum, raised to 1280 bytes if it is
     * smaller.
     */
    public static int getAudioRecorderBufSize() {
        return Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, getAudioRecorderChannel(),
                AudioFormat.ENCODING_PCM_16BIT), 320 * 4);
    }

    /** ステレオ録音時にマイクが右チャンネルか */
    public static boolean isAudioRecorderMicPositionRight() {
        // Always false, so the mic is taken to be on the left channel.
        return false;
    }

    public static boolean getUseEchoCanceler() {
        return true;
    }

    public static boolean getUseNoiseSuppressor() {
        return true;
    }

    public static boolean getAutomaticGainControl() {
        return true;
    }
}
