/*
 * Pulls frames from a queue sized by the constructor on one background thread and passes each to
 * LiveChatCallback_v2.onDrawPlayerView; producers fill the queue that getQueue returns, and start
 * and stop turn the loop on and off through a volatile flag.
 */
package jp.co.bravino.MediaCtrler;

import jp.co.bravino.LiveChatService.LiveChatCallback_v2;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

/**
 * 受信した映像(JPEG)をキューから取り出し、プレイヤービューへ渡す。<br>
 * VideoRecorder2の逆向き。
 */
public class VideoPlayer {

	private static final String TAG_NAME = "VideoPlayer";

	private final Queue<byte[]> playQueue;
	private volatile boolean isStart = false;

	public VideoPlayer(int queueLen) {
		playQueue = new Queue<byte[]>(queueLen);
	}

	public Queue<byte[]> getQueue() {
		return playQueue;
	}

	public void start() {
		// While the flag is set, a second start returns here instead of launching another drain
		// thread.
		if (isStart) {
			return;
		}
		LogUtil.i(TAG_NAME, "start()");
		isStart = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (isStart) {
					byte[] frame = playQueue.queueDequeue();
					// A null dequeue counts as nothing to draw, so the thread waits 10 ms before
					// polling again instead of spinning.
					if (frame == null) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							return;
						}
						continue;
					}
					LiveChatCallback_v2.onDrawPlayerView(frame);
				}
			}
		}).start();
	}

	public void stop() {
		LogUtil.i(TAG_NAME, "stop()");
		// The drain thread sees the flag on its next loop and exits; frames still in the queue are
		// left there.
		isStart = false;
	}
}
