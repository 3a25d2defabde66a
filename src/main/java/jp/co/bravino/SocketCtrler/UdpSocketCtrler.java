/*
 * Exchanges UDP datagrams with one server address on a dedicated thread, through two bounded
 * queues: callers put payloads in the send queue and take received datagrams from the receive
 * queue. By default, run() opens a non-blocking DatagramChannel, binds it to myPort when given,
 * connects it to the server and polls it with a selector; the other branch uses a plain
 * DatagramSocket with a receive timeout. Each pass waits up to 10 ms for input, then sends at most
 * one queued datagram. A maxRecvLen or maxSendLen of zero turns that direction off, and
 * stopRunning() ends the loop and releases the socket resources.
 */
package jp.co.bravino.SocketCtrler;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Queue;

public class UdpSocketCtrler extends Thread {

	private static final String TAG_NAME = "UdpSocketCtrler";

	private boolean running = true;

	private Queue<byte[]> sendQueue = null;
	private Queue<byte[]> recvQueue = null;

	private DatagramSocket socket = null;

	// For Nio
	private static boolean isUseChannel = true;
	/**
	 * These fields are used only on the channel branch; socket is used only on the other one.
	 */
	private DatagramChannel channel = null;
	private SocketAddress serverSocketAddress;
	private SocketAddress localAddress;
	private Selector selector = null;
	private int maxSendLen = 0;
	private int maxRecvLen = 0;


	public UdpSocketCtrler(String servAddress, int servPort, int myPort, int recvQueueLen, int sendQueueLen, int maxRecvLen, int maxSendLen) {
        LogUtil.d(TAG_NAME, "servAddress:"+servAddress);
        LogUtil.d(TAG_NAME, "servPort:"+servPort);
        LogUtil.d(TAG_NAME, "myPort:"+myPort);
        LogUtil.d(TAG_NAME, "recvQueueLen:"+recvQueueLen);
        LogUtil.d(TAG_NAME, "sendQueueLen:"+sendQueueLen);
        LogUtil.d(TAG_NAME, "maxRecvLen:"+maxRecvLen);
        LogUtil.d(TAG_NAME, "maxSendLen:"+maxSendLen);


        this.serverSocketAddress = new InetSocketAddress(servAddress,servPort);
        // A port of zero or less leaves the address unbound, and connecting the channel then binds
        // it to an automatically assigned port; the plain-socket branch never uses myPort.
        if (myPort>0) localAddress = new InetSocketAddress("0.0.0.0",myPort);
		this.maxRecvLen = maxRecvLen;
		this.maxSendLen = maxSendLen;

		recvQueue = new Queue<byte[]>(recvQueueLen);
		sendQueue = new Queue<byte[]>(sendQueueLen);
	}

	public Queue<byte[]> getRecvQueue() {
		return recvQueue;
	}

	public Queue<byte[]> getSendQueue() {
		return sendQueue;
	}

	private static final int SOCKET_WAIT_TIME = 10; //10ms

	@Override
	public void run() {

		LogUtil.i(TAG_NAME, "start()");

		try {

		    if (isUseChannel){
		        channel = DatagramChannel.open();
		        // Address reuse must be set before bind to take effect.
		        channel.socket().setReuseAddress(true);
		        if (localAddress!=null){
		            LogUtil.d(TAG_NAME, "bind socket");
		            channel.socket().bind(localAddress);
		        }
		        // Once connected, the channel exchanges datagrams only with the server and can use
		        // read and write instead of receive and send.
		        channel.connect(serverSocketAddress);
		        // A channel must be non-blocking before it can be registered with a selector.
		        channel.configureBlocking(false);
		        selector = Selector.open();
		        channel.register(selector, SelectionKey.OP_READ);
		    }
		    else{
		        socket = new DatagramSocket();
		    }

		} catch (IOException e) {

			LogUtil.i(TAG_NAME, "prepare() failed");
			e.printStackTrace();

		}

		if (isUseChannel){
		    // If setup failed to connect the channel, the thread returns here without entering the
		    // loop.
		    if (!channel.isConnected()) {
		        LogUtil.i(TAG_NAME, "is Not Connected");
		        return ;
		      }
		}
		else{
		    try {
                // The timeout makes receive give up after 10 ms, so a pass with no input can still
                // send.
                socket.setSoTimeout(SOCKET_WAIT_TIME);
            } catch (SocketException e) {
                e.printStackTrace();
                return;
            }
		}

		try {

			long startTime = System.currentTimeMillis(), endTime;
			long endTime1;

			// Allocated once and cleared before each use; every queued payload must fit in
			// maxSendLen bytes, or put() throws BufferOverflowException.
			ByteBuffer sendBuffer = ByteBuffer.allocate(maxSendLen);

			while (running) {

                if (isUseChannel){

					if (maxRecvLen > 0) {
						// Waits at most 10 ms; n is the number of keys ready to read.
						int n = selector.select(SOCKET_WAIT_TIME);
						if (n > 0) {
							Set<SelectionKey> keys = selector.selectedKeys();
							Iterator<SelectionKey> iter = keys.iterator();
							while (iter.hasNext()) {

								SelectionKey key = iter.next();
								// The key must be removed from the selected set, or it would still
								// be there after the next select and be handled again with nothing
								// to read.
								iter.remove();
								DatagramChannel client = null;
								client = (DatagramChannel) key.channel();

								ByteBuffer recvBuffer = ByteBuffer.allocate(maxRecvLen);

								// One read takes one datagram; any bytes beyond maxRecvLen are
								// discarded by the channel.
								client.read(recvBuffer);
								recvBuffer.flip();

								// The queued array is always maxRecvLen long, with zeros after the
								// datagram, so its real size is lost. Example: a 172-byte datagram
								// with maxRecvLen 512 gives 512 bytes, of which the last 340 are
								// zero.
								byte data[] = new byte[maxRecvLen];
								recvBuffer.get(data, 0, recvBuffer.limit());

								recvQueue.queueEnqueue(data);
							}
							endTime1 = System.currentTimeMillis();
							endTime = System.currentTimeMillis();
						}
					}

					if (maxSendLen > 0) {
						sendBuffer.clear();
						byte[] parray = sendQueue.queueDequeue();
						if (parray != null) {
							sendBuffer.put(parray);
							sendBuffer.flip();
							try {
								// A failed write is only logged; that datagram has already been
								// taken from the queue and is not retried.
								channel.write(sendBuffer);
							} catch (IOException e1) {
								LogUtil.i(TAG_NAME, "write failed");

							}
						}
					}

				} else {

					try {
						if (maxRecvLen > 0) {
							byte[] parray = new byte[maxRecvLen];

							DatagramPacket packet = new DatagramPacket(
									parray, maxRecvLen);
							socket.receive(packet);

							// As on the channel branch, the queued array is the whole maxRecvLen
							// buffer, whatever the packet's size.
							recvQueue.queueEnqueue(parray);
							endTime1 = System.currentTimeMillis();
							endTime = System.currentTimeMillis();
						}
					} catch (SocketTimeoutException e) {
						// nothing received within the timeout; queued data is still sent below
					} finally {
						// Sending sits in finally so it runs after a timeout as well as after a
						// datagram arrives.
						if (maxSendLen > 0) {

							byte[] sendArray = new byte[maxSendLen];
							byte[] parray = null;
							// Qから値取得
							parray = sendQueue.queueDequeue();

							if (parray != null) {
								// port用パケット作成
								DatagramPacket sendPacket = new DatagramPacket(
										parray, parray.length,
										serverSocketAddress);

								socket.send(sendPacket);
							}
						}
					}
				}
			}

		} catch (NotYetConnectedException e) {
		    e.printStackTrace();

		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			LogUtil.v(TAG_NAME, "stop()");
			// Any exception that ends the loop passes through here, so resources are released on
			// every exit from the loop.
			stopRunning();
		}
	}

	/**
	 * Can be called from another thread; the loop sees running as false at the end of its current
	 * pass, after a wait of at most 10 ms.
	 */
	public void stopRunning() {

		running = false;
		if (isUseChannel) {
		    if (channel != null) {
	            try {
	                channel.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            } finally {
	                channel = null;
	            }
		    }
		    if (selector != null) {
	            try {
	                selector.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            } finally {
	                selector = null;
	            }
		    }
		} else {
		    if (socket != null) {
	            socket.close();
	            socket = null;
		    }
		}
	}

}
