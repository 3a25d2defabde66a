/*
 * Receives a live video stream over TCP, cuts it into frames and queues each complete frame for a
 * VideoPlayer. prepare must run before recvStart: prepare creates the player, and recvStart builds
 * the socket, derives the delimiter bytes and starts the player. recvStart then connects, starts
 * the socket and sends a login line on a separate thread. Each received chunk reaches
 * enqueueImageData through videoSocketCallback, and the partly built frame lives in
 * recvImageBuffer, recvLength and totalLength across calls. Each finished or missed frame is
 * reported to chkRecvStatus, which calls LiveChatCallback_v2.onChgViewQuality(false) when the
 * frame rate stays low.
 */
package jp.co.bravino.LiveChatService;

import java.io.UnsupportedEncodingException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import jp.co.bravino.MediaCtrler.VideoPlayer;
import jp.co.bravino.SocketCtrler.SocketCallbackInterface;
import jp.co.bravino.SocketCtrler.TcpSocketCtrler;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.Util;

public class LiveViewCtrler_v2
{
	private static final String		TAG_NAME							= "LiveViewCtrler_v2";

	/**
	 * Each frame header is the 6-byte start code, 6 bytes of decimal size text and the 4-byte end
	 * code, followed by the payload. enqueueImageData finds the end code and counts back 6 and 12
	 * bytes from it.
	 */
	private static final int		RECV_IMAGE_HEADER_START_CODE_LEN	= 6;
	private static final String		RECV_IMAGE_HEADER_START_CODE		= "START:";
	/**
	 * These hex and byte forms are filled in by recvStart. searchTailStPos reads
	 * recvImageHeaderEndCodeByte, so it must not run before recvStart has set it.
	 */
	private String					recvImageHeaderStartCodeHex;
	private char[]					recvImageHeaderStartCodeHexChar;
	private byte[]					recvImageHeaderStartCodeByte;
	private static final int		RECV_IMAGE_HEADER_DATASIZE_LEN		= 6;
	private static final int		RECV_IMAGE_HEADER_END_CODE_LEN		= 4;
	private static final String		RECV_IMAGE_HEADER_END_CODE			= "\r\n\r\n";
	private String					recvImageHeaderEndCodeHex;
	private char[]					recvImageHeaderEndCodeHexChar;
	private byte[]					recvImageHeaderEndCodeByte;

	// 画像バッファ
	private ByteBuffer				recvImageBuffer						= null;

	private static final int		MAX_QUEUE_LEN_VIDEO_PLAYER			= 10;
	private static final int		MAX_QUEUE_LEN_VIDEO_SOCKET			= 30;
	private static final int		MAX_LEN_VIDEO_RECV					= 1448;
	/**
	 * Capacity of recvImageBuffer. For a frame announced larger than 110592 bytes, the put
	 * overflows and the exception is swallowed, so that frame never completes.
	 */
	private static final int		MAX_LEN_VIDEO						= 110592;
	private String					username;
	private String					to;
	private TcpSocketCtrler			videoSocket;
	private VideoPlayer				videoPlayer;
	/**
	 * recvLength counts the bytes of the current frame already in recvImageBuffer, and totalLength
	 * is the size its header announced. totalLength is 0 when no valid header has been seen, which
	 * makes the no-header path of enqueueImageData store nothing.
	 */
	private int						recvLength							= 0;
	private int						totalLength							= 0;

	/**
	 * Reset by prepare, so onRecvVideoData fires only for the first non-empty chunk after each
	 * prepare.
	 */
	private boolean					isRecvedVideoData;

	public LiveViewCtrler_v2()
	{
		// Allocated once and reused for every frame; enqueueImageData clears it at each header.
		recvImageBuffer = ByteBuffer.allocate( MAX_LEN_VIDEO );
	};

	/**
	 * Empties the socket receive queue and the player queue, skipping whichever has not been
	 * created yet.
	 */
	public void clearQueues()
	{
		if ( videoSocket != null )
		{
			videoSocket.getRecvQueue().queueClear();
		}

		if ( videoPlayer != null )
		{
			videoPlayer.getQueue().queueClear();
		}
	}

	/**
	 * Must precede recvStart, which reports onListenStartError when no player exists.
	 * videoCodecType is only logged.
	 */
	public void prepare( String username, String to, int videoCodecType )
	{
		LogUtil.v( TAG_NAME, "prepare" );
		LogUtil.v( TAG_NAME, "username:" + username );
		LogUtil.v( TAG_NAME, "to:" + to );
		LogUtil.v( TAG_NAME, "videoCodecType:" + videoCodecType );
		this.username = username;
		this.to = to;

		videoPlayer = new VideoPlayer( MAX_QUEUE_LEN_VIDEO_PLAYER );

		isRecvedVideoData = false;
	}

	public void recvStart( String host, int videoPort )
	{
		LogUtil.v( TAG_NAME, "host:" + host );
		LogUtil.v( TAG_NAME, "videoPort:" + videoPort );

		// The socket is created before the player check, so the early return leaves it created but
		// never connected.
		videoSocket = new TcpSocketCtrler( host, videoPort, MAX_QUEUE_LEN_VIDEO_SOCKET, MAX_LEN_VIDEO_RECV, videoSocketCallback );

		if ( videoPlayer == null )
		{
			LogUtil.e( TAG_NAME, "videoPlayer is null" );
			LiveChatCallback_v2.onListenStartError();
			return;
		}

		// Delimiters go from string to default-charset bytes, to hex, and back to bytes; only the
		// end-code bytes are searched for.
		this.recvImageHeaderStartCodeHex = Util.bytesToHexString( RECV_IMAGE_HEADER_START_CODE.getBytes() );
		this.recvImageHeaderEndCodeHex = Util.bytesToHexString( RECV_IMAGE_HEADER_END_CODE.getBytes() );

		this.recvImageHeaderStartCodeHexChar = new char[this.recvImageHeaderStartCodeHex.length()];
		for ( int i = 0; i < this.recvImageHeaderStartCodeHexChar.length; i++ )
		{
			this.recvImageHeaderStartCodeHexChar[i] = this.recvImageHeaderStartCodeHex.charAt( i );

			LogUtil.i( TAG_NAME, "recvImageHeaderStartCodeHexChar[" + i + "]:" + this.recvImageHeaderStartCodeHexChar[i] );
		}
		this.recvImageHeaderStartCodeByte = Util.hex2bin( this.recvImageHeaderStartCodeHex );
		for ( int i = 0; i < this.recvImageHeaderStartCodeByte.length; i++ )
		{
			LogUtil.i( TAG_NAME, "recvImageHeaderStartCodeByte[" + i + "]:" + this.recvImageHeaderStartCodeByte[i] );
		}

		this.recvImageHeaderEndCodeHexChar = new char[this.recvImageHeaderEndCodeHex.length()];
		for ( int i = 0; i < this.recvImageHeaderEndCodeHexChar.length; i++ )
		{
			this.recvImageHeaderEndCodeHexChar[i] = this.recvImageHeaderEndCodeHex.charAt( i );

			LogUtil.i( TAG_NAME, "recvImageHeaderEndCodeHexChar[" + i + "]:" + this.recvImageHeaderEndCodeHexChar[i] );
		}
		this.recvImageHeaderEndCodeByte = Util.hex2bin( this.recvImageHeaderEndCodeHex );
		for ( int i = 0; i < this.recvImageHeaderEndCodeByte.length; i++ )
		{
			LogUtil.i( TAG_NAME, "recvImageHeaderEndCodeByte[" + i + "]:" + this.recvImageHeaderEndCodeByte[i] );
		}

		// The player is started before the connection attempt, so it is already running if
		// connecting fails.
		videoPlayer.start();

		// Connection and login run off the calling thread; failures are reported through
		// onListenStartError rather than thrown.
		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				if ( !videoSocket.connect() )
				{
					LogUtil.i( TAG_NAME, "videoSocket not connect" );
					LiveChatCallback_v2.onListenStartError();

					return;
				}

				videoSocket.start();

				try
				{
					// Waits one second after starting the socket before logging in. An interrupt
					// is only printed, and the login is still sent.
					Thread.sleep( 1000 );
				}
				catch ( InterruptedException e1 )
				{
					e1.printStackTrace();
				}

				try
				{
					// Login line is the user name, two colons, the target name and a trailing
					// colon, e.g. "u::t:".
					String loginInfo = username + "::" + to + ":";
					videoSocket.send( loginInfo.getBytes( "UTF8" ) );
				}
				catch ( UnsupportedEncodingException e )
				{
					LogUtil.i( TAG_NAME, "videoSocket UnsupportedEncodingException" );
					LiveChatCallback_v2.onListenStartError();

					return;
				}
				catch ( NullPointerException e )
				{
					LogUtil.i( TAG_NAME, "videoSocket NullPointerException" );
					LiveChatCallback_v2.onListenStartError();

					return;
				}
			}
		} ).start();
	}

	/**
	 * Stops the socket, then the player. With no socket yet, the NullPointerException is caught
	 * and the player is not stopped.
	 */
	public void recvStop()
	{
		LogUtil.v( TAG_NAME, "recvStop------------->" );

		try
		{
			videoSocket.stopRunning();
			videoPlayer.stop();
		}
		catch ( NullPointerException e )
		{
			e.printStackTrace();
		}
		finally
		{
			LogUtil.v( TAG_NAME, "<-------------recvStop" );
		}
	}

	/**
	 * Null chunks are ignored and an empty chunk is taken as the socket having stopped; anything
	 * else goes to enqueueImageData.
	 */
	private SocketCallbackInterface	videoSocketCallback	= new SocketCallbackInterface()
														{
															@Override
															public void recvDataOutput( byte[] data )
															{
																if ( data != null )
																{
																	if ( data.length == 0 )
																	{
																		LiveChatCallback_v2.onStoppedVideoRecvSocket();
																		return;
																	}

																	if ( !isRecvedVideoData )
																	{
																		LiveChatCallback_v2.onRecvVideoData();
																		isRecvedVideoData = true;
																	}

																	enqueueImageData( data, data.length );
																}
															}
														};

	/**
	 * Returns the index of the first complete end code in data, or -1. A match counts only when
	 * all four bytes lie in this chunk; after a mismatch the scan resumes at the next index.
	 */
	private int searchTailStPos( byte[] data )
	{
		int res = -1;

		int dataLen = data.length;
		if ( dataLen <= 0 )
		{
			return res;
		}

		for ( int i = 0; i < dataLen; i++ )
		{
			if ( data[i] == this.recvImageHeaderEndCodeByte[0] )
			{
				boolean isBreak = false;

				for ( int j = 1; j < RECV_IMAGE_HEADER_END_CODE_LEN; j++ )
				{
					// Bytes past the end are not compared, so the inner loop ends without a match.
					if ( i + j < dataLen )
					{
						if ( data[i + j] == this.recvImageHeaderEndCodeByte[j] )
						{
							if ( j == RECV_IMAGE_HEADER_END_CODE_LEN - 1 )
							{
								return i;
							}
						}
						else
						{
							isBreak = true;
						}
					}

					if ( isBreak )
					{
						break;
					}
				}
			}
		}

		return res;
	}

	/**
	 * Example: the old frame's last 100 bytes are followed by a header at 100..115, so tailPos is
	 * 112. former is bytes 0..99, the size text is 106..111, and latter starts at 116.
	 */
	private void enqueueImageData( byte[] readBuf, int dataLen )
	{
		byte[] readData = Arrays.copyOfRange( readBuf, 0, dataLen );

		int tailPos = searchTailStPos( readData );
		if ( tailPos >= 0 )
		{
			SplitRecvData divData = splitRecvData( readData, readData.length, tailPos - RECV_IMAGE_HEADER_START_CODE_LEN - RECV_IMAGE_HEADER_DATASIZE_LEN, tailPos - RECV_IMAGE_HEADER_DATASIZE_LEN, tailPos, tailPos
					+ RECV_IMAGE_HEADER_END_CODE_LEN );
			if ( divData != null )
			{
				int nextTotalLength;
				int addLen;

				String startStr = divData.getStartStr();
				byte[] formerByte = divData.getFormerByte();
				byte[] latterByte = divData.getLatterByte();

				// Bytes before the header are stored only if they exactly finish the current
				// frame, e.g. 900 + 100 == 1000; otherwise they are dropped and the frame counts
				// as missed.
				if ( formerByte != null && formerByte.length != 0 )
				{
					addLen = formerByte.length;

					if ( recvLength + addLen == totalLength )
					{
						try
						{
							recvImageBuffer.put( Arrays.copyOfRange( formerByte, 0, addLen ) );
							recvLength += addLen;
						}
						catch ( BufferOverflowException e )
						{
						}
					}
				}

				// totalLength 0 means no frame was in progress, so nothing is counted or queued.
				if ( totalLength > 0 )
				{
					if ( recvLength == totalLength )
					{
						chkRecvStatus( true );

						// The frame is copied from the start of the backing array, which holds it
						// because the buffer was cleared before its first byte.
						byte[] frameDat = Arrays.copyOf( recvImageBuffer.array(), totalLength );

						videoPlayer.getQueue().queueEnqueue( frameDat );
					}
					else
					{
						chkRecvStatus( false );
					}
				}

				recvImageBuffer.clear();
				recvLength = 0;
				totalLength = 0;

				recvImageBuffer.clear();
				try
				{
					// Integer.valueOf accepts leading zeros, so "001234" gives 1234. Text that
					// fails to parse gives 0, so chunks are ignored until the next header.
					nextTotalLength = Integer.valueOf( startStr );
				}
				catch ( NumberFormatException e )
				{
					nextTotalLength = 0;
				}
				totalLength = nextTotalLength;

				// Payload after the header starts the new frame. If it exceeds capacity, the
				// overflow is swallowed and recvLength stays 0.
				if ( latterByte != null && latterByte.length != 0 )
				{
					addLen = latterByte.length;
					if ( addLen > 0 )
					{
						try
						{
							recvImageBuffer.put( Arrays.copyOfRange( latterByte, 0, addLen ) );
							recvLength = addLen;
						}
						catch ( BufferOverflowException e )
						{
						}
					}
				}
			}
		}
		else
		{
			// No header here, so the chunk is appended to the current frame. Anything past
			// totalLength is dropped, e.g. with recvLength 950, totalLength 1000 and a 200-byte
			// chunk, 50 bytes are kept and 150 dropped.
			if ( totalLength >= recvLength && dataLen > 0 )
			{
				int nextRecv = recvLength + dataLen;
				int addLen;

				try
				{
					if ( totalLength >= nextRecv )
					{
						addLen = dataLen;
						recvImageBuffer.put( Arrays.copyOfRange( readData, 0, addLen ) );

						recvLength += addLen;
					}
					else
					{
						addLen = totalLength - recvLength;

						recvImageBuffer.put( Arrays.copyOfRange( readData, 0, addLen ) );
						recvLength += addLen;

						for ( int i = addLen; i < readData.length; i++ )
						{
							if ( i < addLen + RECV_IMAGE_HEADER_START_CODE_LEN + RECV_IMAGE_HEADER_DATASIZE_LEN + RECV_IMAGE_HEADER_END_CODE_LEN )
							{
							}
						}
					}
				}
				catch ( BufferOverflowException e )
				{
				}
			}
		}
	}

	/**
	 * Result of splitRecvData: the size text, the bytes before the start code, and the bytes after
	 * the end code.
	 */
	private class SplitRecvData
	{
		private String	startStr;
		private byte[]	formerByte;
		private byte[]	latterByte;

		public String getStartStr()
		{
			return startStr;
		}

		public void setStartStr(String startStr)
		{
			this.startStr = startStr;
		}

		public byte[] getFormerByte()
		{
			return formerByte;
		}

		public void setFormerByte(byte[] formerByte)
		{
			this.formerByte = formerByte;
		}

		public byte[] getLatterByte()
		{
			return latterByte;
		}

		public void setLatterByte(byte[] latterByte)
		{
			this.latterByte = latterByte;
		}
	}

	/**
	 * Copies [0,stFormer), [stStart,stLatter) and [stEnd,dataLen) out of data, skipping the two
	 * delimiters. It returns a non-null object in every case.
	 */
	private SplitRecvData splitRecvData( byte[] data, int dataLen, int stFormer, int stStart, int stLatter, int stEnd )
	{
		SplitRecvData splData;

		String startStr = null;
		byte[] formerBuf = null;
		byte[] startBuf = null;
		byte[] latterBuf = null;

		splData = new SplitRecvData();

		// Negative offsets mean the header began in an earlier chunk. Clamping leaves former empty
		// and reads only the size bytes present, e.g. tailPos 3 gives a 3-byte size string.
		if ( stFormer < 0 )
		{
			stFormer = 0;
		}
		if ( stStart < 0 )
		{
			stStart = 0;
		}

		if ( stFormer >= 0 && stStart >= 0 && stLatter >= 0 && stEnd >= 0 )
		{
			formerBuf = new byte[stFormer];
			startBuf = new byte[stLatter - stStart];
			// latterBuf stays null when the end code ends the chunk.
			if ( stEnd < dataLen )
			{
				latterBuf = new byte[dataLen - stEnd];
			}

			for ( int i = 0; i < dataLen; i++ )
			{
				if ( i < stFormer )
				{
					formerBuf[i] = data[i];
				}
				else if ( i >= stStart )
				{
					if ( i < stLatter )
					{
						startBuf[i - stStart] = data[i];
					}
					else if ( i >= stEnd )
					{
						if ( latterBuf != null )
						{
							latterBuf[i - stEnd] = data[i];
						}
					}
				}
			}

			try
			{
				startStr = new String( startBuf, "UTF-8" );
			}
			catch ( UnsupportedEncodingException e )
			{
				e.printStackTrace();
			}

			splData.setStartStr( startStr );
			splData.setFormerByte( formerBuf );
			splData.setLatterByte( latterBuf );
		}

		return splData;
	}

	private boolean	isMeasureOnce								= false;
	private double	timeStartMeasure							= 0;
	private int		imgNum										= 0;
	private double	timeLastChgQuality							= 0;
	private static final int		MEASUREMENT_PERIOD_FOR_VIEW_NUM_PER_SEC		= 3;
	private static final int		THRESHOLD_NUM_PER_SEC_FOR_CHG_VIEW_QUALITY	= 5;
	private static final int		MIN_INTERVAL_CHG_VIEW_QUALLITY				= 10;

	/**
	 * Counts complete frames over windows of at least 3 s and then truncates the rate. If 10 s
	 * have passed since the last change and the rate is under 5, it requests lower quality, e.g.
	 * 12 frames in 3.2 s gives 3. timeLastChgQuality starts at 0, so the first check passes.
	 */
	private void chkRecvStatus( boolean isRecved )
	{
		if ( !isMeasureOnce )
		{
			timeStartMeasure = System.currentTimeMillis();
			isMeasureOnce = true;
		}

		if ( isRecved )
		{
			imgNum++;
		}

		// timeStartMeasure is a double, so the division keeps fractions of a second.
		double timePeriod = ( System.currentTimeMillis() - timeStartMeasure ) / 1000;
		if ( timePeriod < MEASUREMENT_PERIOD_FOR_VIEW_NUM_PER_SEC )
		{
			return;
		}

		int imgNumPerSec = (int)( imgNum / timePeriod );
		LogUtil.v( TAG_NAME, "imgNumPerSec:" + imgNumPerSec );

		timeStartMeasure = System.currentTimeMillis();
		imgNum = 0;

		double intervalLastChg = ( System.currentTimeMillis() - timeLastChgQuality ) / 1000;

		if ( intervalLastChg < MIN_INTERVAL_CHG_VIEW_QUALLITY )
		{
			LogUtil.v( TAG_NAME, "test#intervalLastChg:" + intervalLastChg );
			return;
		}

		if ( imgNumPerSec < THRESHOLD_NUM_PER_SEC_FOR_CHG_VIEW_QUALITY )
		{
			LiveChatCallback_v2.onChgViewQuality( false );
			timeLastChgQuality = System.currentTimeMillis();
		}
	}

}
