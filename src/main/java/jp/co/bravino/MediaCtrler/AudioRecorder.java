/*
 * Captures 8 kHz 16-bit PCM from the microphone with AudioRecord and enqueues mono packets for a
 * consumer that takes them through getQueue. The constructor builds the recorder along with echo
 * cancelling, noise suppressing and gain control effects, each only where the configuration asks
 * for it and the device supports it. start() then runs a thread that reads packets, keeps one
 * channel of stereo input, and enqueues the result. While vanish or pause is set, the thread
 * enqueues a silent packet each packet interval instead of reading, which keeps the stream's
 * timing. pause() and restart() tear down and rebuild the recorder while the thread keeps running,
 * and the thread releases everything when its loop ends.
 */
package jp.co.bravino.MediaCtrler;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import java.util.Arrays;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

/**
 * 音声レコーダーコントローラ
 *
 */
public class AudioRecorder {

    private static final String TAG_NAME = "AudioRecorder";

    /**
     * Receives packets from the capture thread; its capacity is queueSize.
     */
    private Queue<short[]> recQueue;
    /**
     * Replaced by restart() and nulled by pause(), disposeRecorder() and a failed state check, all
     * while the capture thread may be reading it.
     */
    private AudioRecord recorder;
    /**
     * Each effect field is null when its effect is not configured, not available, not created or
     * could not be enabled.
     */
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl agc;
    /**
     * Set by setSoundVanish. While it is true, the device is not read and silence is enqueued
     * instead.
     */
    private volatile boolean isVanish = false;
    private volatile boolean isStart = false;
    /**
     * Set by pause() before the recorder is disposed, and cleared by restart() after the new
     * recorder has started recording.
     */
    private volatile boolean isPause = false;
    /**
     * Samples per mono packet; a stereo read takes twice this many shorts.
     */
    private int packetSize;

    // Getter/Setter
    public Queue<short[]> getQueue() {
        return this.recQueue;
    }
    public boolean isStart() {
        return isStart;
    }

    public int getAudioSessionID(){
        // Needs a recorder. After pause(), after the capture thread ends, or after a failed state
        // check in start(), recorder is null and this throws NullPointerException.
        int id = this.recorder.getAudioSessionId();
        LogUtil.i(TAG_NAME,"AudioRecorder getSessionID = " + id);
        return id;
    }
    /**
     * コンストラクタ
     * (Session ID is Default)
     * @param queueSize キューの要素数
     * @param packetSize パケットあたりのshort size
     */
    public AudioRecorder(int queueSize, int packetSize){
        // AUDIO_SESSION_ID_GENERATE makes createRecorder attach the effects to the recorder's own
        // session.
        this(queueSize, packetSize, AudioManager.AUDIO_SESSION_ID_GENERATE);
    }

    /**
     *
     * コンストラクタ<br>
     * 【注意】samplingレートは8kHzで確定<br>
     * 【注意】データ型はShort(16bit)で確定<br>
     * @param queueSize キューの要素数
     * @param packetSize パケットあたりのshort size
     * @param sessionId セッションID
     */
    public AudioRecorder(int queueSize, int packetSize, int sessionId) {
        this.recQueue = new Queue<short[]>(queueSize);
        this.packetSize = packetSize;
        // The session ID is not passed to AudioRecord itself; it only picks the session the
        // effects attach to and the ID that is logged.
        this.createRecorder(sessionId);
    }


    /**
     * 録音開始<br>
     */
    public boolean start() {
        // 生成済みで既に録音中かを判定
        // （録音スレッドの複数起動を回避）
        if(isStart){
            // Returns false at once if a capture thread is already running.
            return false;
        }

        LogUtil.v(TAG_NAME,"start()");
        if(this.recorder == null){
            LogUtil.w(TAG_NAME, "recorder is null");
            return false;
        }
        if(this.recorder.getState() != AudioRecord.STATE_INITIALIZED){
            LogUtil.w(TAG_NAME, "recorder is not initialized");
            // The uninitialized recorder is dropped, so later start() calls fail at the null
            // check.
            this.recorder = null;
            return false;
        }
        // Effect states are only logged here; createRecorder already enabled them.
        if(this.echoCanceler != null){
            LogUtil.i(TAG_NAME,"EC state is "+ this.echoCanceler.getEnabled());
        }
        if(this.noiseSuppressor != null){
            LogUtil.i(TAG_NAME,"NS state is "+ this.noiseSuppressor.getEnabled());
        }
        if(this.agc != null){

            LogUtil.i(TAG_NAME,"AGC state is "+ this.agc.getEnabled());
        }
        // Set before the thread starts so that its loop runs on the first pass and further start()
        // calls return false.
        this.isStart = true;
        try {
            // startRecording throws IllegalStateException if the recorder is not ready, and in
            // that case no thread is started.
            this.recorder.startRecording();
        }catch (IllegalStateException e){
            e.printStackTrace();
            LogUtil.w(TAG_NAME, "state= " + this.recorder.getState());
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // パケットサイズをマイクのサンプリングレート（8000Hz）で割って
                    // ミリ秒に換算すると次のパケットまでの休止時間となる
                    int ms = AudioRecorder.this.packetSize * 1000 / 8000;
                    // チャンネル設定がモノラルか？
                    boolean isChannelMono = MediaCtrlerConf.getAudioRecorderChannel() == AudioFormat.CHANNEL_IN_MONO;
                    // マイクの位置が右側か？
                    boolean isMicPositionRight = MediaCtrlerConf.isAudioRecorderMicPositionRight();

                    // ステレオならデバイスから読みこんでからモノラルに変換するから
                    // ２倍のサイズを受け取る必要がある
                    int readBufferSize = isChannelMono?AudioRecorder.this.packetSize:AudioRecorder.this.packetSize * 2;

                    // One buffer is reused on every pass. With packetSize 160, ms is 160*1000/8000
                    // = 20 ms and a stereo read asks for 320 shorts.
                    short[]  tempBuffer = new short[readBufferSize];

                    while (AudioRecorder.this.isStart) {
                        // Zeroing first means the silent branch sends zeros, and any short read
                        // leaves zeros in the unfilled tail.
                        Arrays.fill(tempBuffer, (short)0);

                        int readSize;
                        // Muteの場合と一時停止する場合はデバイスから読み込まず、
                        // パケット間隔を保つため無音データをキューに入れる
                        if(isVanish || isPause){
                            // A copy is enqueued each time, because tempBuffer is reused on the
                            // next pass; it is one mono packet long, as a stereo read becomes.
                            AudioRecorder.this.recQueue.queueEnqueue(Arrays.copyOf(tempBuffer, AudioRecorder.this.packetSize));
                            // Sleeping one packet interval makes silent packets arrive at the rate
                            // real packets would.
                            try {
                                Thread.sleep(ms);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }

                        // pause() may release and null the recorder after the check above: a null
                        // recorder reads nothing, and a released one returns an error code.
                        AudioRecord reading = recorder;
                        readSize = reading == null ? 0 : reading.read(tempBuffer, 0, readBufferSize);

                        // read returns a negative error code on failure and 0 when nothing is
                        // read; either way the pass is skipped without enqueuing anything.
                        if(readSize <= 0){
                            continue;
                        }

                        short[] tempRecBuff = null;
                        if(isChannelMono){
                            // Copies only the samples actually read, so a mono packet may be
                            // shorter than packetSize.
                            tempRecBuff = Arrays.copyOf(tempBuffer, readSize);
                        } else {// ステレオの場合の処理
                            // 左右のチャネルに分離する
                            short[] leftChannelBuff = new short[readSize/2];
                            short[] rightChannelBuff = new short[readSize/2];

                            // The input alternates left and right samples, and each step handles
                            // two frames. With readSize 320, step i=0 copies shorts 0 and 2 into
                            // left[0] and left[1], and shorts 1 and 3 into right[0] and right[1].
                            // The loop fills 160 samples per channel.
                            for(int i=0; i+1<(readSize/2); i+=2){
                                int cp = 2*i;
                                leftChannelBuff[i] = tempBuffer[cp];
                                leftChannelBuff[i+1] = tempBuffer[cp+2];
                                rightChannelBuff[i] = tempBuffer[cp+1];
                                rightChannelBuff[i+1] = tempBuffer[cp+3];
                            }
                            // どちらのチャネルを使うか
                            tempRecBuff = isMicPositionRight?rightChannelBuff:leftChannelBuff;
                        }
                        // Only the channel on the microphone's side, chosen by
                        // isAudioRecorderMicPositionRight, is enqueued; the other channel is
                        // discarded.
                        AudioRecorder.this.recQueue.queueEnqueue(tempRecBuff);
                        try {
                            // After a real read only a 1 ms pause follows, because
                            // AudioRecord.read itself waits for the device to supply samples.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (NullPointerException e) {
                    // These two exception types end the loop quietly. Any other exception still
                    // passes through finally as it leaves the thread.
                    e.printStackTrace();
                } catch (NegativeArraySizeException e){
                    e.printStackTrace();
                } finally {
                    LogUtil.v(TAG_NAME,"finally");
                    // Runs on every exit, releasing the recorder and its effects and clearing
                    // isStart. The instance cannot record again, because later start() calls find
                    // recorder null.
                    disposeRecorder();
                    AudioRecorder.this.isStart = false;
                }
            }
        }).start();
        return true;
    }

    /**
     * 録音停止
     */
    public void stop() {
        if(isStart){
            LogUtil.v(TAG_NAME,"stop()");
            // Only clears the flag. The thread disposes of the recorder after its current read or
            // sleep.
            this.isStart = false;
        }
    }

    /**
     * 無音化
     *
     * @param vanish 無音化する/しない
     */
    public void setSoundVanish(boolean vanish) {
        // Takes effect on the next loop pass; a read already under way still enqueues its data.
        this.isVanish = vanish;
    }

    /**
     * 録音ポーズ
     */
    public void pause()
    {
        // isPause is set before disposal so the loop switches to enqueuing silence on its next
        // pass.
        this.isPause = true;
        disposeRecorder();
    }
    /**
     * 録音レストア
     */
    public void restart(){
        // A new session ID is generated, so the effects attach to the new recorder's own session,
        // not to any ID given to the constructor.
        createRecorder(AudioManager.AUDIO_SESSION_ID_GENERATE);
        if(this.recorder != null){
            this.recorder.startRecording();
        }
        // Cleared last, so the loop reads again only once the new recorder is recording.
        this.isPause = false;
    }

    /**
     * 録音器と音声エフェクトを生成する
     * @param sessionId セッションID(AcousticEchoCanceler生成のために必要)
     */
    private void createRecorder(int sessionId){
        // The source, channel mask and buffer size come from MediaCtrlerConf, while the rate is
        // fixed at 8000 Hz and samples are 16-bit.
        this.recorder = new AudioRecord(
                MediaCtrlerConf.getAudioRecorderSource(),
                8000,
                MediaCtrlerConf.getAudioRecorderChannel(),
                AudioFormat.ENCODING_PCM_16BIT,
                MediaCtrlerConf.getAudioRecorderBufSize());

        LogUtil.i(TAG_NAME,"Rec Source:"+this.recorder.getAudioSource());
        LogUtil.i(TAG_NAME,"AudioRecorder sessionID = "
                + ((sessionId == AudioManager.AUDIO_SESSION_ID_GENERATE)?this.recorder.getAudioSessionId():sessionId));

        // エコーキャンセラーを生成
        this.echoCanceler = null;
        // Each effect follows the same pattern. It is created on the chosen session only if
        // configured and available, kept as is if already enabled, and otherwise enabled. If
        // enabling does not return SUCCESS, it is released and nulled.
        if (MediaCtrlerConf.getUseEchoCanceler() && AcousticEchoCanceler.isAvailable()) {
            this.echoCanceler = AcousticEchoCanceler
                    .create((sessionId == AudioManager.AUDIO_SESSION_ID_GENERATE)
                            ?this.recorder.getAudioSessionId():sessionId);
            if (this.echoCanceler == null) {
                LogUtil.i(TAG_NAME,"cannot create EchoCanceler");
            }else if (this.echoCanceler.getEnabled()) {
                LogUtil.i(TAG_NAME,"already enabled EchoCanceler");
            } else {
                int result = this.echoCanceler.setEnabled(true);
                if (result != AudioEffect.SUCCESS) {
                    LogUtil.i(TAG_NAME,"cannot enabled EchoCanceler");
                    this.echoCanceler.release();
                    this.echoCanceler = null;
                } else {
                    LogUtil.i(TAG_NAME,"can use EchoCanceler");
                }
            }
        }else{
            LogUtil.i(TAG_NAME,"cannot use EchoCanceler");
        }

        // ノイズ抑制用の奴を生成
        this.noiseSuppressor = null;
        if (MediaCtrlerConf.getUseNoiseSuppressor() && NoiseSuppressor.isAvailable()) {
            this.noiseSuppressor = NoiseSuppressor.create((sessionId == AudioManager.AUDIO_SESSION_ID_GENERATE)
                    ?this.recorder.getAudioSessionId():sessionId);
            if(this.noiseSuppressor == null){
                LogUtil.i(TAG_NAME,"cannot create NoiseSuppressor");
            }else if (this.noiseSuppressor.getEnabled()) {
                LogUtil.i(TAG_NAME,"already enabled NoiseSuppressor");
            } else {
                int result = this.noiseSuppressor.setEnabled(true);
                if (result != AudioEffect.SUCCESS) {
                    LogUtil.i(TAG_NAME,"cannot enabled NoiseSuppressor");
                    this.noiseSuppressor.release();
                    this.noiseSuppressor = null;
                } else {
                    LogUtil.i(TAG_NAME,"can use NoiseSuppressor");
                }
            }
        }else{
            LogUtil.i(TAG_NAME,"cannot use NoiseSuppressor");
        }

        this.agc = null;
        // Gain control goes through the same steps last; a null agc after this block means it is
        // not in use.
        if (MediaCtrlerConf.getAutomaticGainControl() && AutomaticGainControl.isAvailable()) {
            this.agc = AutomaticGainControl.create((sessionId == AudioManager.AUDIO_SESSION_ID_GENERATE)
                    ?this.recorder.getAudioSessionId():sessionId);
            if(this.agc == null){
                LogUtil.i(TAG_NAME,"cannot create AutomaticGainControl");
            }else if (this.agc.getEnabled()) {
                LogUtil.i(TAG_NAME,"already enabled AutomaticGainControl");
            } else {
                int result = this.agc.setEnabled(true);
                if (result != AudioEffect.SUCCESS) {
                    LogUtil.i(TAG_NAME,"cannot enabled AutomaticGainControl");
                    this.agc.release();
                    this.agc = null;
                } else {
                    LogUtil.i(TAG_NAME,"can use AutomaticGainControl");
                }
            }
        }else{
            LogUtil.i(TAG_NAME,"cannot use AutomaticGainControl");
        }
    }

    /**
     * Stops capture first, then releases the three effects and finally the recorder itself. The
     * effect fields are released but not nulled, and recorder is nulled at the end.
     */
    private void disposeRecorder(){
        if(this.recorder != null){
            this.recorder.stop();
        }
        if(this.noiseSuppressor != null){
            this.noiseSuppressor.release();
        }
        if(this.echoCanceler != null){
            this.echoCanceler.release();
        }
        if(this.agc != null){
            this.agc.release();
        }
        if(this.recorder != null){
            this.recorder.release();
        }
        this.recorder = null;
    }
}
