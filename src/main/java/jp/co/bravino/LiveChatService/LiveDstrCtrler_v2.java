/*
 * Captures camera frames and streams them over TCP to a distribution server. prepare creates the
 * VideoRecorder2 for a codec type and must run before sendStart. sendStart opens the socket and
 * starts two threads: one connects, sends the user name header and then clears the pause flag; the
 * other takes frames from the recorder queue, measures the capture rate during the first 10
 * seconds, and sends each frame chosen by isSendFlag as a text header followed by 1024-byte
 * chunks. The volatile sending and pauseVideoSend flags are shared by both threads and the public
 * methods, and sendStop ends the loop. Start failures go out through
 * LiveChatCallback_v2.onDstrStartError.
 */
package jp.co.bravino.LiveChatService;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;

import jp.co.bravino.LiveChatApi.LiveChatConst;
import jp.co.bravino.MediaCtrler.VideoRecorder2;
import jp.co.bravino.MediaCtrler.VideoRecorder2.PICTURE_LEVEL;
import jp.co.bravino.SocketCtrler.SocketCallbackInterface;
import jp.co.bravino.SocketCtrler.TcpSocketCtrler;
import jp.co.bravino.Util.LogUtil;

/**
 * Holds one distribution session at a time: prepare replaces the recorder, and sendStart replaces
 * the socket.
 */
public class LiveDstrCtrler_v2 {

	/**************************************************
	 * 定数定義
	 **************************************************/
	private static final String TAG_NAME = "LiveDstrCtrler_v2";
	/**
	 * Queue length argument given to VideoRecorder2; the sender thread drains that queue one frame
	 * per loop pass.
	 */
	private static final int MAX_QUEUE_LEN_VIDEO_RECORDER = 3;
	private static final int MAX_QUEUE_LEN_VIDEO_SOCKET = 30;
	/**
	 * Length argument passed to TcpSocketCtrler together with the queue length.
	 */
	private static final int MAX_LEN_VIDEO = 110592;
	private static final int MAX_LEN_VIDEO_SEND = 1024;
	/**
	 * Milliseconds that both wait paths in the sender thread sleep before polling again.
	 */
	private static final int SLEEP_TIME_BEFORE_CONTINUE = 1;
	// 半角文字のみ
	private static final String SEND_IMAGE_HEADER_START_CODE = "SS";	// 送信の画像データヘッダ開始コード
	private static final String SEND_IMAGE_HEADER_END_CODE = "SE";	// 送信の画像データヘッダ終了コード
	/**
	 * Separates the size, ID and time fields in the header built by getStartCode.
	 */
	private static final String SEND_IMAGE_HEADER_REGAX = ":";	// 送信の画像データヘッダ間のセパレータ
	
	/**************************************************
	 * インスタンス変数
	 **************************************************/
	private TcpSocketCtrler videoSocket;
	/**
	 * Sent on the video socket as the login header, followed by three colons.
	 */
	private String username;
	private VideoRecorder2 videoRecorder;
	/**
	 * setIsSendFlag keeps sendNumPerSec out of every captureNumPerSec frames. Both values start at
	 * 10 and are later set together to the measured rate, so in this code they stay equal.
	 */
	private int captureNumPerSec = 0;
	private int sendNumPerSec = 0;
	/**
	 * One flag per captured frame in a one-second cycle, indexed by the frame counter modulo
	 * captureNumPerSec.
	 */
	private boolean[] isSendFlag;
	/**
	 * Volatile because the sender thread polls it while sendStop and the connect thread clear it
	 * from other threads.
	 */
	private volatile boolean sending;
	/**
	 * While this is true, the sender thread still dequeues frames but discards them; sendStart
	 * sets it before the login header goes out.
	 */
	private volatile boolean pauseVideoSend;
	
	/**************************************************
	 * 操作メソッド
	 **************************************************/
	public void pauseVideoSend() {
		
		// The early return only avoids a repeated log line, since the flag is already set.
		if(pauseVideoSend) return;
		
		LogUtil.i(TAG_NAME, "pauseVideoSend");	
		pauseVideoSend = true;
	}
	public void restartVideoSend() {
		
		LogUtil.i(TAG_NAME, "pauseVideoSend");	
		// Clears the flag unconditionally, so frames dequeued from now on can be sent again.
		pauseVideoSend = false;
	}
	
	// カメラのポジションを切り替えます。
	public void changeCameraPosition(boolean toFront) {

		LogUtil.i(TAG_NAME, "changeCameraPosition");
		// The recorder exists only after prepare has run; before that, camera calls are ignored.
		if(videoRecorder != null) {
			
			videoRecorder.changeCameraPosition(toFront);
		}
	}
	
	// カメラの向きを変更します。
	public void changeCameraOrientation(int orientation) {
		
		LogUtil.i(TAG_NAME, "changeCameraOrientation");
		if(videoRecorder != null) {
			
			videoRecorder.changeCameraOrientation(orientation);
		}
	}
	
	// 強制的にカメラを閉じて開き直します。
	public void forceToReopenCamera() {
		
		LogUtil.i(TAG_NAME, "forceToReopenCamera");
		if(videoRecorder != null) {
			
			videoRecorder.forceToReopenCamera();
		}
	}
	
	/**
	 * Either object may still be null before prepare or sendStart, so each is checked separately.
	 */
	public void clearQueues() {
		
		// 念のため、バッファをクリアしておきます。
		if(videoSocket != null){
			
			videoSocket.getRecvQueue().queueClear();
		}
		if(videoRecorder != null){
			
			videoRecorder.getQueue().queueClear();
		}
	}
	
	/**************************************************
	 * 操作メソッド
	 **************************************************/
	// 準備をします。
	public void prepare(
		String username,
		int videoCodecType
	) {

		LogUtil.v(TAG_NAME, "prepare");
		LogUtil.v(TAG_NAME, "username:" + username);
		LogUtil.v(TAG_NAME, "videoCodecType:" + videoCodecType);
		
		// メンバ変数
		this.username = username;
		
		// Codec types that match no constant fall back to LOW, as set up in getVideoPictureLevel.
		PICTURE_LEVEL videoPictureLevel = getVideoPictureLevel(videoCodecType);
		videoRecorder = new VideoRecorder2(
			videoPictureLevel,
			MAX_QUEUE_LEN_VIDEO_RECORDER
		);
		
		// Resets both flags, so a controller reused after sendStop starts stopped and not paused.
		sending = false;
		pauseVideoSend = false;
	}

	// ビデオレコーダーのピクチャーレベルをセットします。
	public void setVideoRecorderPictureLevel(int videoCodecType) {

		// Has no effect before prepare, because there is no recorder yet to update.
		if(videoRecorder != null){
			
			PICTURE_LEVEL videoPictureLevel = getVideoPictureLevel(videoCodecType);
			videoRecorder.setPictureLevel(videoPictureLevel);
		}
	}
	
	// 送信を開始します。
	public void sendStart(
		String host,
		int videoPort
	) {
		
		LogUtil.v(TAG_NAME, "host:" + host);
		LogUtil.v(TAG_NAME, "videoPort:" + videoPort);
		
		// ソケットを初期化します。
		videoSocket = new TcpSocketCtrler(
			host,
			videoPort,
			MAX_QUEUE_LEN_VIDEO_SOCKET,
			MAX_LEN_VIDEO,
			videoSocketCallback
		);
		
		// Requires prepare to have run; without a recorder the start error callback fires and no
		// thread starts, although the socket object above has already been built.
		if(videoRecorder == null){
			
			LogUtil.e(TAG_NAME, "videoRecorder is null");
			LiveChatCallback_v2.onDstrStartError();	// コールバックの発行
			return;
		}
		
		// 毎秒の送信枚数を算出します。
		int tempNumPerSec = 10;	// 毎秒10枚をベースにします。
		// Until the rate is measured, both counts are 10, so setIsSendFlag marks all ten flags
		// true and every frame is sent.
		captureNumPerSec = tempNumPerSec;
		sendNumPerSec = tempNumPerSec;
		isSendFlag = new boolean[tempNumPerSec];	// 毎秒数だけ、送信するか判定するフラグバッファを確保
		setIsSendFlag(captureNumPerSec, sendNumPerSec);	// 画像を送信するためのフラグセット
		
		// ビデオレコーダの処理を開始します。
		if(!videoRecorder.start()){
			
			LiveChatCallback_v2.onDstrStartError();	// コールバックの発行
			return;
		}
		
		// 送信フラグを起こします。
		sending = true;
		// Set before the threads start, so the sender discards frames until the connect thread has
		// written the login header.
		pauseVideoSend = true;
		
		// 画像ソケットスレッド
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				// ソケットを開きます。
				if(!videoSocket.connect()){
					
					LogUtil.i(TAG_NAME, "videoSocket not connect");
					LiveChatCallback_v2.onDstrStartError();	// コールバックの発行
					sending = false;	// スレッドを停止します。
					return;
				}
				
				// スレッドを起動します。
				videoSocket.start();
				try {
					// Waits one second after starting the socket's own thread before writing the
					// header.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				// ビデオのヘッダとしてログイン文字列を送ります。
				try {
					// For user name user01 the header bytes are user01::: in UTF-8.
					String str = username+":::";
					videoSocket.send(str.getBytes("UTF8"));
				} catch (UnsupportedEncodingException e) {
					LogUtil.i(TAG_NAME, "videoSocket UnsupportedEncodingException");
					LiveChatCallback_v2.onDstrStartError();	// コールバックの発行
					sending = false;	// スレッドを停止します。
					return;
				} catch (NullPointerException e) {
					LogUtil.i(TAG_NAME, "videoSocket NullPointerException");
					LiveChatCallback_v2.onDstrStartError();	// コールバックの発行
					sending = false;	// スレッドを停止します。
					return;
				}

				// Reached only after the header was sent; from here on the sender thread transmits
				// frames.
				pauseVideoSend = false;
			}
		}).start();
		
		// カメラ画像送信スレッド
		new Thread(new Runnable() {

			@Override
			public void run() {

				// i counts frames that get past the pause check and selects the flag index;
				// captureNum counts every frame during the 10-second measurement.
				int i = 0;
				int captureNum = 0;
				boolean isTesteCaptureNum = true;
				boolean isStarted = false;
				long startTime = 0;
				while(sending) {
					
					// ビデオレコーダーからYUVを取得
					byte[] yuvs = (byte[]) videoRecorder.getQueue().queueDequeue();
					// When the queue is empty, the thread sleeps 1 ms and polls again instead of
					// spinning.
					if(yuvs == null) {
						
						// 取り出し待ちの場合、待ってループを継続
						try {
							Thread.sleep(SLEEP_TIME_BEFORE_CONTINUE);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						continue;
					}
					
					// 毎秒の取得数を調べます。
					// わずか1秒もないところで取得数を決定するため、
					// 10秒で取得数をアップデートさせます。
					if(isTesteCaptureNum) {
						
						// Frames are counted here even while sending is paused, so the measured
						// rate reflects capture rather than transmission.
						captureNum++;
						if(!isStarted) {
							
							startTime = System.currentTimeMillis();
							isStarted = true;
						}
						
						// 10秒経過したか調べる
						long nowTime = System.currentTimeMillis();
						long takenTime = (nowTime - startTime);
						// After more than 10 seconds the real capture rate replaces the base of
						// 10. For example, 253 frames in 10.5 s gives 253 / 10 = 25, because the
						// division is done in whole seconds. Fewer frames than seconds still gives
						// 1, so the rate never becomes 0.
						if(takenTime > (1000 * 10)) {
							
							// 1秒だけ送信するための配列を作ります。
							int captureNumPerSec = Math.max(1, (int)(captureNum / (takenTime / 1000)));
							// The local variable shadows the field, which is why the assignments
							// use the explicit LiveDstrCtrler_v2.this qualifier.
							LiveDstrCtrler_v2.this.captureNumPerSec = captureNumPerSec;
							LiveDstrCtrler_v2.this.sendNumPerSec = captureNumPerSec;
							LogUtil.i(TAG_NAME, "captureNumPerSec:" + LiveDstrCtrler_v2.this.captureNumPerSec + ":" + LiveDstrCtrler_v2.this.sendNumPerSec);
							// The flag array is resized to the measured rate before setIsSendFlag
							// fills it, because that method writes captureNumPerSec entries.
							isSendFlag = new boolean[LiveDstrCtrler_v2.this.captureNumPerSec];	// 毎秒数だけ、送信するか判定するフラグバッファを確保
							setIsSendFlag(LiveDstrCtrler_v2.this.captureNumPerSec, LiveDstrCtrler_v2.this.sendNumPerSec);	// 画像を送信するためのフラグセット
							
							// 設定が終わったら計測フラグを元へ戻す
							isTesteCaptureNum = false;
						}
					}
					
					// ビデオ送信を一時停止する設定なら待つ
					if(pauseVideoSend){
						
						// A paused frame has already been dequeued, so it is dropped rather than
						// kept for later.
						try {
							Thread.sleep(SLEEP_TIME_BEFORE_CONTINUE);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					// 送信する画像撮影回数かどうか（毎秒の送信枚数を調整）
					int localI = i % captureNumPerSec;
					i++;
					boolean hasSend = isSendFlag[localI];
					if(!hasSend) {
						
						continue;
					}
					
					// ヘッダ文字列
					byte[] startCode = getStartCode(yuvs.length, i);
					try {
						videoSocket.send(startCode);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
					
					// 画像本体(ヘッダのIDと合わせて)
					int remainder = yuvs.length;
					int offset = 0;
					try {
						
						while(remainder > 0) {

							// Slices of at most 1024 bytes: a 2500-byte frame goes out as 1024,
							// 1024 and 452 bytes.
							int size = Math.min(MAX_LEN_VIDEO_SEND, remainder);
							// A false result abandons the rest of this frame; flush still runs,
							// and the next frame starts with a new header.
							if(!videoSocket.send(yuvs, offset, size, false)) {
								
								break;
							}
							
							offset += size;
							remainder -= size;
						}
						
						// Flushes once per frame, after all slices have been handed to the socket.
						videoSocket.flush();
					} catch (NullPointerException e) {
						
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	// 送信を停止します。
	public void sendStop() {
		
		LogUtil.v(TAG_NAME, "sendStop------------->");
		
		// フラグを降ろします。
		sending = false;
		
		try {
			
			// ソケットを停止させます。
			videoSocket.stopRunning();
			// ビデオレコーダーを停止させます。
			videoRecorder.stop();
		} catch (NullPointerException e) {
			
			e.printStackTrace();
		} finally {
			
			LogUtil.v(TAG_NAME, "<-------------sendStop");
		}
	}
	
	/**************************************************
	 * インスタンス系
	 **************************************************/
	// スタートコードを取得します。
	private byte[] getStartCode(int imageSize, int id) {
		
		// 現在時刻を算出します。
		Date date = new Date();
		long dateTime = date.getTime();
		// Whole seconds since the epoch, which fit the ten-character time field.
		dateTime /= 1000;
		
		// ヘッダ文字列を作成します。
		String dataStr =
			SEND_IMAGE_HEADER_START_CODE+ // スタートコード
			String.format(Locale.JAPAN, "%1$06d", imageSize)+ // 画像サイズ
			SEND_IMAGE_HEADER_REGAX+	// セパレータ
			String.format(Locale.JAPAN, "%1$06d", id)+	// ID
			SEND_IMAGE_HEADER_REGAX+	// セパレータ
			String.format(Locale.JAPAN, "%1$10d", dateTime)+	// 現在時刻
			SEND_IMAGE_HEADER_END_CODE;	// エンドコード
		
		// 文字列をバイト配列にして返します。
		try {
			
			// For size 4608 and ID 3 the header is SS004608:000003: followed by the seconds
			// right-aligned in ten characters and then SE, 28 bytes in all; values longer than six
			// digits widen their fields.
			return dataStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			
			e.printStackTrace();
		}
		
		// Null is returned only when UTF-8 encoding is unavailable.
		return null;
	}
	
	// コードタイプからピクチャーレベルを取得します。
	private PICTURE_LEVEL getVideoPictureLevel(int videoCodecType) {
		
		// LOW is also the result for any codec type not matched below.
		PICTURE_LEVEL picLevel = PICTURE_LEVEL.LOW;
		
		if(videoCodecType == LiveChatConst.VIDEO_CODEC_TYPE_MIN)
			picLevel = PICTURE_LEVEL.MIN;
		else if(videoCodecType == LiveChatConst.VIDEO_CODEC_TYPE_LOW)
			picLevel = PICTURE_LEVEL.LOW;
		else if(videoCodecType == LiveChatConst.VIDEO_CODEC_TYPE_MID)
			picLevel = PICTURE_LEVEL.MID;
		else if(videoCodecType == LiveChatConst.VIDEO_CODEC_TYPE_HIGH)
			picLevel = PICTURE_LEVEL.HIGH;
		else if(videoCodecType == LiveChatConst.VIDEO_CODEC_TYPE_MAX)
			picLevel = PICTURE_LEVEL.MAX;
		else if(videoCodecType == LiveChatConst.VIDEO_CODEC_TYPE_WIFI)
			picLevel = PICTURE_LEVEL.WIFI;

		return picLevel;
	}
	
	// 毎秒の撮影枚数のうち、どの画像を送信するかのフラグをセットします。
	// 10/30にしたら、30枚に対し10枚を送ります。
	private void setIsSendFlag(int captureNumPerSec, int sendNumPerSec) {
		
		// boolean型なので値を初期化
		for(int i = 0; i < captureNumPerSec; i++) {
			
			// Every flag starts true; the array must hold at least captureNumPerSec entries, or
			// this loop throws ArrayIndexOutOfBoundsException.
			isSendFlag[i] = true;
		}
		
		if(captureNumPerSec < 0 || sendNumPerSec < 0) {
			
			return;
		}
		
		// diff is the number of frames to skip per cycle; equal rates give 0, which leaves every
		// flag true.
		int diff = captureNumPerSec - sendNumPerSec;
		double step = 0.0;
		if(diff > 0) {
			
			step = captureNumPerSec / (double)diff;
		}
		
		for(int i = 0; i < diff; i++) {
			
			// For 30 captured and 10 sent, diff is 20 and step is 1.5, so the indexes cleared are
			// 0, 2, 3, 5, 6 and so on up to 29, leaving 1, 4, 7 and so on up to 28 true, which is
			// 10 frames.
			int index = (int)Math.ceil(step * i);
			isSendFlag[index] = false;
		}
	}
	
	/**************************************************
	 * 画像ソケットのコールバック
	 **************************************************/
	private SocketCallbackInterface videoSocketCallback = new SocketCallbackInterface() {
		
		@Override
		public void recvDataOutput(byte[] dataBuffer) {
			
			// Null and non-empty buffers are ignored; only a zero-length buffer is treated as the
			// socket-stopped signal.
			if (dataBuffer != null) {
				if(dataBuffer.length == 0){	// 画像の0バイトを受信

					LiveChatCallback_v2.onStoppedVideoSendSocket();	// コールバックの発行
				}
			}
		}
	};
}
