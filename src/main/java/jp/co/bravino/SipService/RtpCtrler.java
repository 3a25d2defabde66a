/*
 * Runs one RTP voice session through a process-wide singleton. prepare builds the socket,
 * recorder, player, codec and RtpInfo for the negotiated payload type. start launches two threads.
 * The sender takes recorder frames or in-band DTMF frames, encodes them, wraps them as RTP and
 * puts them on the socket's send queue. The receiver takes packets from the socket's receive
 * queue, checks the sequence number, strips the header, decodes and feeds the player. stop clears
 * running and waits until both threads and both audio devices report stopped. Calls must follow
 * the order prepare, start, stop, and most methods act on the static instance rather than on this.
 */
package jp.co.bravino.SipService;

import jp.co.bravino.MediaCtrler.AudioCodecCtrler;
import jp.co.bravino.MediaCtrler.AudioPlayer;
import jp.co.bravino.MediaCtrler.AudioRecorder;
import jp.co.bravino.SipApi.SipConst;
import jp.co.bravino.SocketCtrler.UdpSocketCtrler;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

/**
 RtpCtrlerクラス
 */
public class RtpCtrler {
    /** RTPタスクのためのインスタンス */
    private static RtpCtrler instance = new RtpCtrler();

    // ログ出力用のタグ名
    private static final String TAG_NAME = "RtpCtrler";
    
    // テスト用フラグ。
    private static final boolean IS_TEST = false;

    /**
     * running is written by stop and read in loops on the sender and receiver threads; it is
     * volatile, so those threads see the change at once.
     */
    private volatile boolean running = false;
    /**
     * Builds each outgoing RTP packet. A new one is created by every prepare for the chosen codec.
     */
    private RtpInfo     rtpInfo      = null;
    /**
     * Milliseconds since the epoch, set by prepare and on every received packet; rtpTime measures
     * the time elapsed since this value.
     */
    private double      lastRecvTime = 0;
    
    /**
     * While true, the receiver discards packets, although it has already updated lastRecvTime.
     */
    private volatile boolean pauseAudio = false;
    /**
     * Filled by sendDtmf on the caller's thread and drained by the sender thread. When a tone
     * ends, it is replaced by an empty queue, which drops any frames not yet sent.
     */
    private volatile Queue<short[]> dtmfSendQueue;
    /**
     * Each of the two tones has this amplitude, so a sample peaks at 2000 at most, well inside the
     * short range of ±32767.
     */
    private static final int DTMF_VOLUME = 1000; // インバンドDTMFの振幅。
    /**
     * While true, the sender thread takes frames only from the DTMF queue. Recorder frames
     * dequeued during that time are dropped.
     */
    volatile boolean sendingDtmf;
    /**
     * Tone length in 20 ms frames (160 samples at 8000 Hz). The default 25 gives 500 ms, and
     * setDtmfRingingTime changes it.
     */
    private int dtmfInbandSendNum;// 鳴動させるフレーム数。

    private UdpSocketCtrler   socket       = null; // SocketCtrler
    private AudioRecorder   recorder     = null;
    private AudioPlayer     player       = null;
    private AudioCodecCtrler   codecCtrler  = null;
    /**
     * Chosen in prepare and shared by the codec, RtpInfo and enqueueRtpPacket.
     */
    private AudioCodecCtrler.CODEC_TYPE codecType  = null;
    /**
     * Set to true inside each thread's run method and cleared in its finally block. stop polls
     * both flags to learn when the loops have ended.
     */
    private volatile boolean isSendingAudio   = false;
    private volatile boolean isReceivingAudio = false;
    
    // UDPのqueue無限ループ用のsleep時間。
    private static final int SLEEP_TIME_WAIT_RECV_QUEUE = 1;
    
    // 1フレーム当たりのサンプル数。
    private static final int PACKET_NUM = 160;
    
    private static final int MAX_QUEUE_LEN_SEND = 25; // udp送りqueue長最大値
    private static final int MAX_QUEUE_LEN_RECV = 25; // udp受けqueue長最大値
    
    /**
     * 3 frames hold 60 ms of recorded audio.
     */
    private static final int MAX_QUEUE_LEN_AUDIO_RECORDER = 3; // 録音データqueue長最大値
    /**
     * 25 frames hold 500 ms of decoded audio waiting for playback.
     */
    private static final int MAX_QUEUE_LEN_AUDIO_PLAYER   = 25; // 再生データqueue長最大値
    
    private static final int DTMF_SLEEP_AFTER_SEND = 250; // DTMF送信後の無音sleep時間。(msec)
    private static final int DTMF_INBAND_SEND_NUM = 25; // インバンド送信鳴動時間。
    /**
     * 250 frames × 20 ms = 5 seconds, the cap applied by setDtmfRingingTime.
     */
    private static final int DTMF_INBAND_SEND_MAX_NUM = 250; // インバンド送信鳴動時間の最大が5秒。
    private static final int MAX_QUEUE_LEN_DTMF_SEND = 25; // インバンド送信データqueue長最大値。
    
    private static final int TEST_NUM = 400;
    
    /**
     <pre>
     シングルトンのためのプライベートコンストラクタ
     </pre>
     */
    private RtpCtrler() {
    }
    
    /**
     <pre>
     インスタンスを取得する
     @return RTPクラスのインスタンス
     </pre>
     */
    public static synchronized RtpCtrler getInstance() {
        // The field is set when the class loads, and nothing in this class clears it, so every
        // call returns the same object.
        if (instance == null) {
            instance = new RtpCtrler();
        }
        return instance;
    }
    
    /**
     * Reports the running flag of the singleton as 1 or 0 and logs it on every call.
     * SipManager.isRtpTalking turns the result into a boolean.
     */
    public int getRunning() {
        int item = 0;
        if (instance == null) {
            LogUtil.i(TAG_NAME, "getRunning=" + item);
        } else {
            if (instance.running) {
                item = 1;
                LogUtil.i(TAG_NAME, "getRunning=" + item);
            } else {
                item = 0;
                LogUtil.i(TAG_NAME, "getRunning=" + item);
            }
        }
        return item;
    }
    
    /**
     * Builds a fresh session without starting any thread. start depends on every component created
     * here.
     */
    public void prepare(final String host,
                        final int port,
                        final int localPort,
                        final int type) {
        
        LogUtil.v(TAG_NAME, "prepare");
        LogUtil.v(TAG_NAME, "addr:" + host);
        LogUtil.v(TAG_NAME, "port:" + port);
        LogUtil.v(TAG_NAME, "myPort:" + localPort);
        LogUtil.v(TAG_NAME, "type:" + type);
        
        // Payload。
        instance.codecType = AudioCodecCtrler.CODEC_TYPE.G711U;
        // Maps the payload type byte to a codec. For example, 110 selects SPEEX, while an
        // unmatched value such as 101 keeps the G711U set just above.
        switch (type) {
            case SipConst.PAYLOAD_TYPE_LPCM:
                instance.codecType = AudioCodecCtrler.CODEC_TYPE.LPCM;
                break;
                
            case SipConst.PAYLOAD_TYPE_G711U:
                instance.codecType = AudioCodecCtrler.CODEC_TYPE.G711U;
                break;
                
            case SipConst.PAYLOAD_TYPE_SPEEX:
                instance.codecType = AudioCodecCtrler.CODEC_TYPE.SPEEX;
                break;
                
            default:
                break;
        }
        
        // ソケット設定。
        instance.socket = new UdpSocketCtrler(
                                              host,           // ホスト名。
                                              port,           // ポート番号。
                                              localPort,
                                              MAX_QUEUE_LEN_SEND,
                                              MAX_QUEUE_LEN_RECV,
                                              SipConst.RTP_BUF_SIZE,
                                              SipConst.RTP_BUF_SIZE
                                              );
        
        // The recorder must exist before the player, because the player is built with the
        // recorder's audio session ID.
        instance.recorder = new AudioRecorder(MAX_QUEUE_LEN_AUDIO_RECORDER, PACKET_NUM);
        instance.player = new AudioPlayer(MAX_QUEUE_LEN_AUDIO_PLAYER, PACKET_NUM, instance.recorder.getAudioSessionID());
        instance.codecCtrler = new AudioCodecCtrler(instance.codecType);
        instance.rtpInfo = new RtpInfo(instance.codecType);
        
        // Resets the run and thread flags so that start and stop begin from a known state.
        instance.running = false;
        
        instance.isSendingAudio = false;
        instance.isReceivingAudio = false;
        
        // Seeds the receive time so it is defined before the first packet arrives; rtpTime still
        // returns 0 until start sets running.
        instance.lastRecvTime = System.currentTimeMillis();// 最初だけmsecの絶対時間を入れておく。
        
        instance.pauseAudio = false;
        instance.sendingDtmf = false;
        // Every prepare restores the 25-frame default, so setDtmfRingingTime takes effect only if
        // it is called after prepare.
        instance.dtmfInbandSendNum = DTMF_INBAND_SEND_NUM;
        instance.dtmfSendQueue = new Queue<short[]>(MAX_QUEUE_LEN_DTMF_SEND);
    }
    
    /**
     * Initializes the codec and starts player, recorder and socket before setting running. The
     * threads check running at the top of their loops, so it must be true before they start.
     */
    public void start() {
        instance.codecCtrler.codecInitialize();
        instance.player.start();
        instance.recorder.start();
        instance.socket.start();
        instance.running = true;
        
        // 送信スレッド。
        Thread senderThread = new Thread(new Runnable() {
            public void run() {
                instance.isSendingAudio = true;
                try {
                    short[] item = null;
                    byte[] encodedData = null;
                    short[] frame = new short[PACKET_NUM];
                    while (instance.running == true) {
                        // Both queues are dequeued on every pass. A recorder frame taken while a
                        // tone is playing is therefore discarded rather than left to build up.
                        item = instance.dtmfSendQueue.queueDequeue();
                        short[] recorderItem = instance.recorder.getQueue().queueDequeue();
                        // A DTMF frame is sent only while sendingDtmf is set, and a recorder frame
                        // only while it is clear. If neither source has a frame, the loop goes
                        // straight to the next pass.
                        if (item != null && instance.sendingDtmf == true) {
                            for (int i = 0; i < PACKET_NUM; i++) {
                                frame[i] = item[i];
                            }
                        } else if (recorderItem != null && instance.sendingDtmf == false) {
                            // レコーダーから録音データを取得する。
                            for (int i = 0; i < recorderItem.length; i++) {
                                frame[i] = recorderItem[i];
                            }
                        } else {
                            // キューが空だとどうしようもないので処理しない。
                            continue;
                        }
                        
                        // 160 samples take at most 320 bytes once encoded. The third argument of
                        // enqueueRtpPacket advances the RTP timestamp by 160 samples per frame.
                        encodedData = new byte[(PACKET_NUM * 2)];
                        int encodedLen = instance.codecCtrler.codecEncode(frame, encodedData, PACKET_NUM);
                        
                        // RTPパケットとしてqueueに溜める。
                        // 最後の引数はDTMFの時はtrue。
                        enqueueRtpPacket(encodedData, encodedLen, PACKET_NUM, 0, false);
                    }
                } catch (Exception e) {
                    // Any exception ends the sender loop. The finally block still clears
                    // isSendingAudio, so stop's wait can complete.
                    e.printStackTrace();
                } finally {
                    // 停止処理。
                    instance.isSendingAudio = false;
                }
            }
        });
        senderThread.start();
        
        // 受信スレッド。
        Thread receiverThread = new Thread(new Runnable() {
            public void run() {
                instance.isReceivingAudio = true;
                // Starts at 0, so a first packet whose sequence number is not 1 is logged as a
                // loss.
                short prevSeq = 0;
                try {
                    while (instance.running == true) {
                        // 受信。
                        byte[] packet = instance.socket.getRecvQueue().queueDequeue();
                        // An empty queue sleeps 1 ms and polls again; an interrupt is only printed
                        // and does not end the loop.
                        if (packet == null) {
                            try {
                                Thread.sleep(SLEEP_TIME_WAIT_RECV_QUEUE);
                                continue;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        // Updated before the pause check, so packets that arrive during a pause
                        // still reset the silence time that rtpTime reports.
                        instance.lastRecvTime = System.currentTimeMillis();
                        // Paused packets are dropped rather than queued, so playback resumes with
                        // new audio instead of a backlog.
                        if (pauseAudio == true) {
                            // 一時停止中は受信データを捨てる。
                            try {
                                Thread.sleep(SLEEP_TIME_WAIT_RECV_QUEUE);
                                continue;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }

                        // シーケンスチェック。
                        short sequenceNumber = RtpInfo.getSeq(packet);
                        // Only a gap is logged; nothing is concealed or reordered. For example,
                        // prev 5 and seq 8 logs "packet loss:2", and prev 8 and seq 6 logs -3. The
                        // step from 127 to 0 is the only exception.
                        if (sequenceNumber != prevSeq + 1) {
                            if (!(sequenceNumber == 0 && prevSeq == 127)) {
                                LogUtil.v(TAG_NAME, "packet loss:" + (sequenceNumber - prevSeq - 1));
                            }
                        }
                       
                        // ヘッダーを捨てる。
                        byte[] packetDelHeader = RtpInfo.getRtpPayloadFromRtpPacket(packet, packet.length);
                        
                        // デコード。
                        short[] decodePacket = new short[PACKET_NUM];
                        // Each packet decodes into its own new 160-sample array, so the items in
                        // the player queue never share a buffer.
                        instance.codecCtrler.codecDecode(packetDelHeader, decodePacket, packetDelHeader.length);
                        
                        // プレイヤーにenqueueする。
                        instance.player.getQueue().queueEnqueue(decodePacket);
                        
                        // Only packets that reached decoding advance prevSeq; packets dropped
                        // during a pause do not.
                        prevSeq = sequenceNumber;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // 停止処理。
                    instance.isReceivingAudio = false;
                }
            }
        });
        receiverThread.start();
    }
    
    /**
     * Does nothing if the session is not running, so repeated calls are harmless.
     */
    public void stop() {
        LogUtil.v(TAG_NAME, "stop------------->" + instance.running);
        
        if (instance.running == true) {
            // Clearing running first lets both loops leave at their next check.
            instance.running = false;
        } else {
            return;
        }
        
        // スレッドを止めてから後処理を行う。
        try {
            // Stops socket, player and recorder, then waits for them.
            instance.socket.stopRunning();
            instance.player.stop();
            instance.recorder.stop();
            
            // 各スレッドと録音・再生の停止を待つ。
            while (instance.isSendingAudio == true
                   || instance.isReceivingAudio == true
                   || instance.recorder.isStart() == true
                   || instance.player.isStart() == true) {
                // Polls every 100 ms, with no upper bound, until both threads and both audio
                // devices report stopped.
                Thread.sleep(100);
            }
            
            instance.pauseAudio = false;
            
            // The codec is finalized only after both threads have stopped encoding and decoding.
            instance.codecCtrler.codecFinalize();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            LogUtil.v(TAG_NAME, "<-------------stop");
        }
    }
    
    /**
     * Synchronized, so RFC 2833 packets from sendDtmf on the caller's thread and audio packets
     * from the sender thread pass through the shared rtpInfo one at a time. Audio passes timestamp
     * 160 with type 0, while DTMF passes 4 with its mode as the type.
     */
    private synchronized void enqueueRtpPacket(byte[] data, int length, int timestamp, int type, boolean dtmfEvent) {
        // パケットを作成。
        byte[] packet = instance.rtpInfo.getRtpPacket(data, length, timestamp, instance.codecType, type, dtmfEvent);
        
        // Only DTMF event packets have their header printed.
        if (dtmfEvent == true) {
            // デバッグ用。ヘッダの値を出力する。dtmf用。
            RtpInfo.printHeader(packet);
        }
        
        // queueに入れる。
        instance.socket.getSendQueue().queueEnqueue(packet);
    }
    
    /**
     * Ignored unless running. Maps "#" to 11, "*" to 10 and "0" to "9" to their own values; for
     * example, "7" becomes 7. Anything else, such as "A" or "12", returns without sending.
     */
    public void sendDtmf(final String key, final byte mode) {
        if (instance.running == false) {
            return;
        }
        
        // Four bytes, matching the RFC 2833 telephone-event payload, with the event code first and
        // the other bytes left at zero.
        byte[] keys = new byte[4];
        if (key.equals("#")) {
            keys[0] = 11;
        } else if (key.equals("*")) {
            keys[0] = 10;
        } else {
            try {
                int dtmfData = Integer.valueOf(key).intValue();
                if (dtmfData < 0 || dtmfData > 9) {
                    return;
                }
                keys[0] = (byte)dtmfData;
            } catch (NumberFormatException e) {
                // 数値以外の場合無処理。
                return;
            }
        }

        if (mode == SipConst.DTMF_MODE_RFC2833) {
            keys[1] = 0;
            keys[2] = 0;
            keys[3] = 0;

            // Sends a single event packet, using 4 as both the length and the timestamp argument.
            enqueueRtpPacket(keys, keys.length, keys.length , mode, true);
        } else if (mode == SipConst.DTMF_MODE_INBAND) {
            instance.sendingDtmf = true;
            // 25 frames × 160 = 4000 samples, which is 0.5 s at 8000 Hz.
            int dataLen = dtmfInbandSendNum * PACKET_NUM;
            short[] makeData = makeDtmfInband(keys[0], dataLen);
            int currentPos = 0;
            // Cuts the tone into 160-sample frames. Sleeping 20 ms after each one paces the queue
            // at real time, so the caller is blocked for about the whole tone (about 500 ms by
            // default).
            while (true) {
                short[] item = new short[PACKET_NUM];
                
                // dataLen is always a multiple of 160, so the loop ends exactly at the last
                // sample.
                if (currentPos + PACKET_NUM > makeData.length) {
                    break;
                }
                for (int i = 0; i < PACKET_NUM; i++) {
                    item[i] = makeData[i + currentPos];
                }
                
                instance.dtmfSendQueue.queueEnqueue(item);
                currentPos += PACKET_NUM;
                
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
            
            // Drops any unsent tone frames before clearing the flag that hands the sender back to
            // the recorder.
            instance.dtmfSendQueue = new Queue<short[]>(MAX_QUEUE_LEN_DTMF_SEND);
            instance.sendingDtmf = false;
        } else {
            LogUtil.e(TAG_NAME, "dtffMode Error:" + mode);
        }
    }
    
    /**
     * Adds a high and a low sine wave sampled at 8000 Hz; each sample advances the phase by
     * 2π·f/8000. For example, a 1000 Hz tone advances by π/4 per sample.
     */
    private short[] makeDtmfInband(byte key, int length) {
        int high = AudioCodecCtrler.getDtmfHighHz(key);
        int low  = AudioCodecCtrler.getDtmfLowHz(key);
        
        // 8000Hzサンプリングで高群・低群の正弦波を合成する。
        short[] dummyData = new short[length];
        for (int i = 0; i < dummyData.length; i++) {
            dummyData[i] = (short)(DTMF_VOLUME * Math.sin(high * (2 * Math.PI / 8000) * i) +
                                   DTMF_VOLUME * Math.sin(low * (2 * Math.PI / 8000) * i));
        }
        
        return dummyData;
    }
    
    /**
     <pre>
     留守番RTPのタイムアウトの時の処理を実行する
     @return 音声データを受信しないで、過ぎた時間
     </pre>
     */
    public double rtpTime() {
        // Returns 0 when the session is not running. Otherwise it returns the milliseconds since
        // the last received packet, or since prepare if no packet has arrived yet.
        double item = 0;
        if (instance == null) {
            // nop.
        } else {
            if (instance.running == true) {
                item = System.currentTimeMillis() - instance.lastRecvTime;
            }
        }
        return item;
    }
    
    // 録音音声をミュートするための音量制御。
    public void setSoundVanish(boolean vanish) {
        // Uses this object's recorder, which is null until prepare runs.
        if (recorder != null) {
            recorder.setSoundVanish(vanish);
        }
    }
    
    public boolean isPauseAudio() {
        return pauseAudio;
    }
    
    public void pauseAudio() {
        // Pausing and restarting are ignored unless running.
        if (running == false) {
            return;
        }
        pauseAudio = true;
        player.pause();
        recorder.pause();
    }
    
    public void restartAudio() {
        if (running == false) {
            return;
        }
        // Devices restart before pauseAudio clears, so the receiver queues audio again only once
        // the player is back.
        recorder.restart();
        player.restart();
        pauseAudio = false;
    }
    
    public void setAudioPlayerVolume(int percent) {
        if (player != null) {
            player.setAudioVolume(percent);
        }
    }
    
    /**
     DTMFのインバンド鳴動時間を設定する
     @param ringingTime 鳴動時間(msec)
     @return 設定された鳴動時間(msec)
     */
    public int setDtmfRingingTime(int ringingTime) {
        // Converts milliseconds to 20 ms frames, at 50 per second, with truncation. For example,
        // 300 ms gives 15 frames, 30 ms gives 1, and 10000 ms gives 500, which is capped at 250.
        int num = (int)(((float)ringingTime / 1000) * 50);
        if (num > DTMF_INBAND_SEND_MAX_NUM) {
            // 最大値補正。
            num = DTMF_INBAND_SEND_MAX_NUM;
        }

        dtmfInbandSendNum = num;

        // Converts back at 20 ms per frame. For example, 15 frames give 300, 1 gives 20 and 250
        // gives 5000.
        return (num * 160000) / 8000;
    }
    
    // 受信したQueueの中身が貯まると遅延が大きくなるので、rtp周りのQueueをクリアする。
    public void resetDelay() {
        // Clears the player queue and then the socket's receive queue, so playback continues from
        // the newest packets. The socket queue is cleared only when a player exists.
        if (player != null) {
            LogUtil.i(TAG_NAME, "playerLen=" + player.getQueue().queueLength());
            player.getQueue().queueClear();
            if (socket != null) {
                LogUtil.i(TAG_NAME, "socketLen=" + socket.getRecvQueue().queueLength());
                socket.getRecvQueue().queueClear();
            }
        }
    }
}
