/*
 * Runs a TCP client connection whose reads happen on its own thread. connect() must open the
 * socket before start(), because run() reads from that field; without it, run() hits a
 * NullPointerException and stops. Each read of up to maxRecvLen bytes, trimmed to its length, goes
 * to the callback if one was given, otherwise into the bounded receive queue. Sends run on the
 * caller's thread. With a callback, end of stream or a read error is signalled by an empty array,
 * and the loop always ends by closing the socket.
 */
package jp.co.bravino.SocketCtrler;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

public class TcpSocketCtrler extends Thread {

	private static final String TAG_NAME = "TcpSocketCtrler";

	private String host;
	private int port;
	private Socket socket;

	private int maxRecvLen;
	private int sendTimeout;
	private boolean running = true;

	private SocketCallbackInterface callback;

	private Queue<byte[]> recvQueue;

	public TcpSocketCtrler(String host, int port, int recvQueueLen,
			int maxRecvLen, SocketCallbackInterface callback) {

		this.host = host;
		this.port = port;
		this.maxRecvLen = maxRecvLen;
		this.callback = callback;

		sendTimeout = 0;
		recvQueue = new Queue<byte[]>(recvQueueLen);
	}

	public Queue<byte[]> getRecvQueue() {
		return recvQueue;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean connect() {
		LogUtil.d(TAG_NAME, "connect() :" + port);
		boolean connectFlg = true;
		try {
			socket = new Socket(host, port);
		} catch (IOException e) {
			connectFlg = false;
		}
		return connectFlg;
	}

	@Override
	public void run() {
		try {
			LogUtil.i(TAG_NAME, "start()");

			InputStream input = socket.getInputStream();
			while (running) {
				byte[] recvBuf = new byte[maxRecvLen];
				int len = input.read(recvBuf);

				// read returns -1 at end of stream; with a maxRecvLen of zero it also returns 0 at
				// once, which is treated the same way, so the connection ends immediately.
				if (len <= 0) {
					if (callback != null) {
						callback.recvDataOutput(new byte[0]);
					}
					throw new EOFException();
				}

				if (callback == null) {
					// copyOf trims the buffer to len, so consumers get exactly the bytes read and
					// never the unused tail.
					recvQueue.queueEnqueue(Arrays.copyOf(recvBuf, len));
				} else {
					callback.recvDataOutput(Arrays.copyOf(recvBuf, len));
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
			// A read error (a reset, or stopRunning closing the socket) ends the connection too;
			// end of stream has sent its signal already.
			if (callback != null && !(e instanceof EOFException)) {
				callback.recvDataOutput(new byte[0]);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			LogUtil.v(TAG_NAME, "stop()" + port);
			stopRunning();
		}
	}

	/**
	 * Closing the socket from another thread makes a blocked read throw, which ends run(). Setting
	 * the field to null makes send() return false afterwards. The second call from run()'s finally
	 * meets a null socket, and the caught NullPointerException only logs it.
	 */
	public void stopRunning() {
		running = false;
		try {
			socket.close();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			LogUtil.d(TAG_NAME, "socket is null");
		} finally {
			socket = null;
		}
	}

	/**
	 * Does nothing when no socket is open.
	 */
	public void flush() {
		if (socket != null) {
			try {
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				LogUtil.d(TAG_NAME, "flush# socket is null");
			}
		}
	}

	/**
	 * Returns false only when there is no socket; a failed write is logged and still returns true.
	 */
	public boolean send( byte[] data, int offset,
			int len, boolean flush) {

		if (socket == null) {
			return false;
		}

		try {
			socket.getOutputStream().write(data, offset, len);
			if (flush)
				socket.getOutputStream().flush();
		} catch (IOException e) {
			LogUtil.d(TAG_NAME, "send# socketSendError");
			e.printStackTrace();
		} catch (NullPointerException e) {
			LogUtil.d(TAG_NAME, "send# socket is null");
		}
		return true;
	}

	public boolean send( byte[] data, int offset, int len) {
		return send(data, offset, len, true);
	}

	public boolean send(byte[] data) {
		return send(data, 0, data.length);
	}

}
