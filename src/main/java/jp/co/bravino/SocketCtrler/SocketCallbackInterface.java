/*
 * Receives bytes read from a socket; TcpSocketCtrler passes an empty array here when its
 * connection ends.
 */
package jp.co.bravino.SocketCtrler;

public interface SocketCallbackInterface {

	void recvDataOutput(byte[] recvBuffer);

}
