/*
 * Mutable holder for one message's method type, user and call identifiers, context text, codec and
 * port settings and a connection-type string. It uses plain getters and setters that do no
 * checking, so unset strings stay null and unset ints stay 0.
 */
package jp.co.bravino.LiveChatService;

import jp.co.bravino.LiveChatApi.LiveChatConst;

public class MsgInfo
{
	private LiveChatConst.MSG_METHOD_TYPE	methodType;
	private String			username;
	private String			pass;
	private String			toUsername;
	private String			callID;
	private String			context;
	private int				audioCodecType;
	private int				videoCodecType;
	private int				audioPort;
	private int				videoPort;
	/**
	 * Held as a String; this class imposes no format on it.
	 */
	private String			isWifi;

	@SuppressWarnings("unused")
	private static final int	MAX_MSG_FIELD	= 128;
	@SuppressWarnings("unused")
	private static final int	MAX_MSG_MESSAGE	= 1024;

	public LiveChatConst.MSG_METHOD_TYPE getMethodType()
	{
		return methodType;
	}

	public void setMethodType(LiveChatConst.MSG_METHOD_TYPE methodType)
	{
		this.methodType = methodType;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPass()
	{
		return pass;
	}

	public void setPass(String pass)
	{
		this.pass = pass;
	}

	/**
	 * The accessors are spelled ToUserName while the field is toUsername; both refer to the same
	 * value.
	 */
	public String getToUserName()
	{
		return toUsername;
	}

	public void setToUserName(String toUserName)
	{
		this.toUsername = toUserName;
	}

	public String getCallID()
	{
		return callID;
	}

	public void setCallID(String callID)
	{
		this.callID = callID;
	}

	public String getContext()
	{
		return context;
	}

	public void setContext(String context)
	{
		this.context = context;
	}

	public int getAudioCodecType()
	{
		return audioCodecType;
	}

	public void setAudioCodecType(int audioCodecType)
	{
		this.audioCodecType = audioCodecType;
	}

	public int getVideoCodecType()
	{
		return videoCodecType;
	}

	public void setVideoCodecType(int videoCodecType)
	{
		this.videoCodecType = videoCodecType;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public String getIsWifi()
	{
		return isWifi;
	}

	public void setIsWifi(String isWifi)
	{
		this.isWifi = isWifi;
	}

}
