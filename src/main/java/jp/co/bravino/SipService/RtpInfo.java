/*
 * Builds outgoing RTP packets with a fixed 12-byte header, and reads the payload or the sequence
 * number back out of received ones. One instance carries the send state between calls. The marker
 * is set only on the first packet. After each packet the sequence rises by one and the timestamp
 * by the caller's ptime_ts, while the random SSRC stays fixed.
 */
package jp.co.bravino.SipService;

import java.util.Random;

import jp.co.bravino.MediaCtrler.AudioCodecCtrler.CODEC_TYPE;
import jp.co.bravino.SipApi.SipConst;

public class RtpInfo {

	//RTP パケット ヘッダ長(固定)
	private static final int RTP_HEADER_LENGTH = 12;

	//RTP パケット バージョン
	private static byte RTP_VERSION = 2;

	private byte csrcCount = 0;
	private byte extension = 0;
	private byte padding = 0;

	private byte version = RTP_VERSION;
	private byte payloadType;
	private byte marker;
	private short seq;
	private int ts;
	private int ssrc;

	/**
	 * The SSRC drawn here lies in 0 to Integer.MAX_VALUE - 1; codingType 0 with no DTMF flag makes
	 * setpt pick the payload type from the codec alone.
	 */
	public RtpInfo(CODEC_TYPE codecType) {
		setpt(codecType, 0, false);

		marker = 1;

		seq = 1;
		ts = 0;
		//ssrc をランダムに初期化
		ssrc = new Random().nextInt(Integer.MAX_VALUE);
	}

	static public byte[] getRtpPayloadFromRtpPacket(byte[] rtpPacket, int rtpPacketLen) {
		// Uses the smaller of the given length and the array size, so a length that is too large
		// cannot read past the array; anything under 12 bytes gives an empty array. Example: a
		// 172-byte packet gives a 160-byte payload.
		int packetLen = Math.min(rtpPacketLen, rtpPacket.length);
		if (packetLen < RTP_HEADER_LENGTH) {
			return new byte[0];
		}
		int payloadlen = packetLen - RTP_HEADER_LENGTH;

		byte[] payload = new byte[payloadlen];
		for (int i = 0; i < payloadlen; i++) {
			payload[i] = rtpPacket[i + RTP_HEADER_LENGTH];
		}

		return payload;
	}

	//infoからseqを取り出す
	static public short getSeq(byte[] info) {
	    if (info.length<4){
	        return -1;
	    }
		// Bytes 2 and 3 hold the sequence number big-endian, and masking each byte with 0xFF stops
		// sign extension. Example: 0x12, 0x34 gives 0x1234, and 0xFF, 0xFE gives the short -2.
		short seq = (short)(((0x000000FF & ((int)info[2]))<<8)|(0x000000FF & ((int)info[3])));
		return seq;
	}

	public byte[] getRtpPacket(byte[] dataBuffer, int packetLen, int ptime_ts, CODEC_TYPE codecType, int codingType, boolean dtmfFlg) {
		int len = RTP_HEADER_LENGTH + packetLen;

		byte[] sendBuffer = new byte[len];

		// The payload type is chosen per packet, so DTMF and voice packets can be built back to
		// back under one sequence counter.
		setpt(codecType, codingType, dtmfFlg);

		// With padding, extension and CSRC count at zero, this byte is just version 2 in the top
		// two bits: 2 << 6 = 0x80.
		sendBuffer[0] = (byte) ((((byte) (version << 6)) & 0xC0) | (((byte) (padding << 5)) & 0x20)
				| (((byte) (extension << 1)) & 0x1E) | ((csrcCount) & 0x01));

		// The marker goes in the top bit and the payload type in the low seven; for example,
		// marker 1 with payload type 8 gives 0x88.
		sendBuffer[1] = (byte) ((((byte) (marker << 7)) & 0x80) | ((payloadType) & 0x7F));

		sendBuffer[2] = (byte) ((seq & 0xFF00) >> 8);
		sendBuffer[3] = (byte) (seq & 0xFF);

		sendBuffer[4] = (byte) ((ts & 0xFF000000) >> 24);
		sendBuffer[5] = (byte) ((ts & 0x00FF0000) >> 16);
		sendBuffer[6] = (byte) ((ts & 0x0000FF00) >> 8);
		sendBuffer[7] = (byte) (ts & 0x000000FF);

		sendBuffer[8] = (byte) ((ssrc & 0xFF000000) >> 24);
		sendBuffer[9] = (byte) ((ssrc & 0x00FF0000) >> 16);
		sendBuffer[10] = (byte) ((ssrc & 0x0000FF00) >> 8);
		sendBuffer[11] = (byte) (ssrc & 0x000000FF);

		for (int i = 0; i < packetLen; i++) {
			sendBuffer[i + RTP_HEADER_LENGTH] = dataBuffer[i];
		}

		// State advances only after the packet is built. The marker stays cleared from now on. seq
		// wraps from 32767 to -32768, which is 0x7FFF to 0x8000 on the wire, and ts wraps modulo
		// 2^32; ptime_ts 160 gives timestamps 0, 160, 320.
		marker = 0;
		seq++;
		ts += ptime_ts;

		return sendBuffer;
	}

	public static void printHeader(byte[] rtpHeader) {
	    byte v = rtpHeader[0];
		byte pt = rtpHeader[1];
		byte x = rtpHeader[2];
		byte cc = rtpHeader[3];
		byte seq0 = rtpHeader[4];
		byte seq1 = rtpHeader[5];
		byte ts0 = rtpHeader[6];
		byte ts1 = rtpHeader[7];
		byte ssrc0 = rtpHeader[8];
		byte ssrc1 = rtpHeader[9];
		byte ssrc2 = rtpHeader[10];
		byte ssrc3 = rtpHeader[11];
	}

	private void setpt(CODEC_TYPE codecType, int codingType, boolean dtmfFlg) {
		// The DTMF payload type needs both the flag and RFC 2833 mode. Otherwise the codec
		// decides, and any codec other than G711U or SPEEX maps to LPCM.
		if (dtmfFlg && codingType == SipConst.DTMF_MODE_RFC2833)
			payloadType = SipConst.PAYLOAD_TYPE_DTMF;
		else
		if (codecType.equals(CODEC_TYPE.G711U)) {
			payloadType = SipConst.PAYLOAD_TYPE_G711U;
		} else if (codecType.equals(CODEC_TYPE.SPEEX)) {
			payloadType = SipConst.PAYLOAD_TYPE_SPEEX;
		} else if (codecType.equals(CODEC_TYPE.LPCM)) {
			payloadType = SipConst.PAYLOAD_TYPE_LPCM;
		}
		else{
			payloadType = SipConst.PAYLOAD_TYPE_LPCM;
		}
	}

}
