/*
 * Plays 8 kHz 16-bit PCM packets through an Android AudioTrack in stream mode. Producers put short
 * arrays into the queue returned by getQueue. start() launches a thread that dequeues each packet,
 * scales it by the gain set with setAudioVolume, and writes it to the track, widening it to stereo
 * frames when the configured channel is not mono. stop() only clears isStart. The thread sees the
 * cleared flag on its next pass, then stops, releases and nulls the track, so an instance plays
 * only once.
 */
package jp.co.bravino.MediaCtrler;

import android.media.AudioFormat;
import android.media.AudioTrack;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

/**
 * 音声プレイヤーコントローラ
 *
 */
public class AudioPlayer {

    private static final String TAG_NAME = "AudioPlayer";

    /**
     * Filled by callers through getQueue and drained by the playback thread; its capacity is
     * queueSize.
     */
    private Queue<short[]> playQueue;
    private AudioTrack player;
    /**
     * Read by the playback thread and written by callers, so it is volatile. The thread also
     * resets it to false when it exits.
     */
    volatile boolean isStart = false;
    /**
     * Samples per packet. It sets the length of the priming write and the pacing interval; for
     * example, 160 samples give 20 ms.
     */
    private int packetSize;
    /**
     * Linear gain applied to every played sample; 1.0 leaves the audio unchanged.
     */
    private double volumeMultiplier = 1.0;

    public Queue<short[]> getQueue(){
        return playQueue;
    }

    public boolean isStart(){
        return isStart;
    }


    /**
     *
     * コンストラクタ<br>
     * 【注意】samplingレートは8kHzで確定<br>
     * 【注意】データ型はShort(16bit)で確定<br>
     * 【注意】再生はAudioTrack.MODE_STREAMで確定<br>
     * @param queueSize キューの要素数
     * @param packetSize パケットあたりのshort size
     */
    public AudioPlayer(int queueSize, int packetSize) {
        // Delegates to the three-argument constructor with a fixed session ID value.
        this(queueSize, packetSize, 1981);
    }

    /**
     *
     * コンストラクタ<br>
     * 【注意】samplingレートは8kHzで確定<br>
     * 【注意】データ型はShort(16bit)で確定<br>
     * 【注意】再生はAudioTrack.MODE_STREAMで確定<br>
     * @param queueSize キューの要素数
     * @param packetSize パケットあたりのshort size
     * @param sessionId セッションID
     */
    public AudioPlayer(int queueSize, int packetSize, int sessionId) {
        this.playQueue = new Queue<short[]>(queueSize);
        this.packetSize = packetSize;
        // The stream type, channel mask and buffer size come from MediaCtrlerConf, while the rate
        // is fixed at 8000 Hz and samples are 16-bit.
        this.player = new AudioTrack(
                MediaCtrlerConf.getAudioPlayerStreamType(),
                8000,
                MediaCtrlerConf.getAudioPlayerChannel(),
                AudioFormat.ENCODING_PCM_16BIT,
                MediaCtrlerConf.getAudioPlayerBufSize(),
                AudioTrack.MODE_STREAM, sessionId);
        this.player.setStereoVolume(1.0f, 1.0f);
        LogUtil.i(TAG_NAME, "AudioTrack stream type = " + MediaCtrlerConf.getAudioPlayerStreamType());
        LogUtil.i(TAG_NAME, "AudioTrack sample rate = " + 8000);
        LogUtil.i(TAG_NAME, "AudioTrack channel = " + MediaCtrlerConf.getAudioPlayerChannel());
        LogUtil.i(TAG_NAME, "AudioTrack encoding = " + AudioFormat.ENCODING_PCM_16BIT);
        LogUtil.i(TAG_NAME, "AudioTrack buffer size = " + MediaCtrlerConf.getAudioPlayerBufSize());
        LogUtil.i(TAG_NAME, "AudioTrack mode = " + AudioTrack.MODE_STREAM);
        LogUtil.i(TAG_NAME, "AudioTrack sessionID = " + this.player.getAudioSessionId());

}
    /**
     * Reads the ID from the track, so the track must still exist. After the playback thread exits,
     * or after start() drops an uninitialized track, player is null and this throws
     * NullPointerException.
     */
    public int getPlayerSessionId(){
        int id = this.player.getAudioSessionId();
        LogUtil.i(TAG_NAME,"AudioTrack getSessionID = " + id);
        return id;
    }


    /**
     * 再生開始<br>
     */
    public void start() {
        // The isStart check keeps a second start() from launching another thread while one is
        // running.
        if(!isStart){
            LogUtil.v(TAG_NAME,"start()");
            if(this.player == null){
                LogUtil.w(TAG_NAME, "player is null");
                return;
            }
            if(this.player.getState() != AudioTrack.STATE_INITIALIZED){
                LogUtil.w(TAG_NAME, "player is not initialized");
                // An uninitialized track is released and dropped at once, so every later start()
                // returns early at the null check.
                this.player.release();
                this.player = null;
                return;
            }
            // Set before the thread starts so that the loop condition holds on its first pass.
            this.isStart = true;
            this.player.play();
            // Right after play(), one packet of zeros is written to begin the stream before real
            // data arrives.
            this.player.write(new short[this.packetSize], 0, this.packetSize);//prime

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        //パケットサイズを再生時間[ms]に
                        //現在の音声プレイヤーはstereoまたはmonoにかかわらずmonoのpcmデータを受け取っている
                        //そのため、再生が８kHzmonoとして処理したとき所要時間ｔは
                        //パケットサイズ[short size]÷８kHz=t[s]→ｔ=パケットサイズ/8000＊１０^3[ms]
                        int ms = AudioPlayer.this.packetSize * 1000 / 8000;
                        // チャンネル設定がモノラルか？
                        boolean isChannelMono = MediaCtrlerConf.getAudioPlayerChannel() == AudioFormat.CHANNEL_OUT_MONO;
                        LogUtil.i(TAG_NAME,"isChannelMono ="+isChannelMono);
                        // ms uses integer division: 160 samples give 160*1000/8000 = 20 ms, and
                        // fewer than 8 give 0. rePackaged turns true after the first packet is
                        // written. Until then an empty queue is polled every 1 ms so playback
                        // begins promptly; afterwards it is polled every ms.
                        boolean rePackaged = false;
                        while(isStart){
                            //キューが空の場合は待ち
                            short[] temp = playQueue.queueDequeue();
                            // A null from queueDequeue means no packet is ready, so the loop
                            // sleeps and retries instead of writing.
                            if(temp == null){
                                try {
                                    Thread.sleep(rePackaged?ms:1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }

                            // ここから音量調整作業
                            if(volumeMultiplier >= 0) {
                                // Scaling changes the dequeued array in place, and each product is
                                // clipped to the short range. For example, 20000 at +6 dB (a
                                // factor of about 1.995) gives 39905, which is stored as 32767.
                                for(int vi = 0; vi < temp.length ;vi ++){
                                    //clip処理
                                    double sample = temp[vi] * volumeMultiplier;
                                    sample = (sample > Short.MAX_VALUE)?Short.MAX_VALUE:sample;
                                    sample = (sample < Short.MIN_VALUE)?Short.MIN_VALUE:sample;
                                    temp[vi] = (short) sample;
                                }
                            }
                            // ここまで

                            // モノラルならそのまま再生し、ステレオなら片側を無音にして再生する
                            if(isChannelMono){
                                AudioPlayer.this.player.write(temp, 0, temp.length);
                            } else {
                                // Each stereo frame puts the sample in the left slot and 0 in the
                                // right, so n mono samples become 2n shorts.
                                short[] stereoTemp = new short[temp.length * 2];
                                for(int i=0; i < temp.length; i++){
                                    // Stereoの時は右チャネルがデッドチャンネルになる
                                    stereoTemp[i * 2] = temp[i];
                                    stereoTemp[i * 2 + 1] = 0;
                                }
                                AudioPlayer.this.player.write(stereoTemp, 0, stereoTemp.length);
                            }

                            try {
                                // Sleeping for one packet's duration after each write paces
                                // dequeuing to roughly real time.
                                Thread.sleep(ms);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            rePackaged = true;
                        }
                    } catch (NullPointerException e){
                        LogUtil.e(TAG_NAME, "AudioTrack Exeption", e);
                    } catch (Exception e){
                        LogUtil.e(TAG_NAME, "AudioTrack Exeption", e);
                    } finally{
                        LogUtil.v(TAG_NAME,"finally");
                        // Runs on every exit, including after exceptions. The track is stopped,
                        // released and nulled, and isStart is cleared, so start() then returns
                        // early and restart() does nothing.
                        AudioPlayer.this.player.stop();
                        AudioPlayer.this.player.release();

                        AudioPlayer.this.player = null;
                        AudioPlayer.this.isStart = false;


                    }
                }
            }).start();
        }
    }

    /**
     * 再生停止<br>
     */
    public void stop() {
        if(isStart){
            LogUtil.v(TAG_NAME,"stop()");
            // Only clears the flag. The playback thread releases the track once it finishes its
            // current sleep or write and checks the loop condition.
            this.isStart = false;
        }
    }

    /**
     * 再生音量の設定
     *
     * @param value 音量調整(dB)
     */
    public void setAudioVolume(int value) {
        // Converts decibels to a linear factor as 10^(value/20): 0 gives 1.0, -6 gives about 0.501
        // and +6 about 1.995. Anything below -100 mutes with a factor of 0.
        if (value < -100) {
            volumeMultiplier = 0;
        } else {
            volumeMultiplier = Math.pow(10, (double) value / 20);
        }
        LogUtil.d(TAG_NAME, "volumeMultiplier" + volumeMultiplier);
    }

    /**
     * 再生ポーズ
     */
    public void pause()
    {
        // Does nothing once the playback thread has released the player.
        if (player != null) {
            // Acts on the track directly; the playback thread is not told, and its loop keeps
            // running.
            player.pause();
        }
    }

    /**
     * 再生レストア
     */
    public void restart(){
        if (player != null) {
            // Resumes the existing track without starting a new thread, so it has an effect only
            // after pause() and before the playback thread exits.
            player.play();
        }
    }
}
