package jp.co.bravino.a9softphoneapi;

/**
 *  SIP Service Delegate.<br>
 *  Notify lifecycle specialty of SIP Service.
 */
public interface SipServiceDelegate {

	/**********************************************************************************/
	/*                         Connection Completion Template                         */
	/**********************************************************************************/
	/**
	 * Connection to listen on audio communication lifecycle to the event that was established.
	 */
	public void audioCallEstablished();

	/**
	 * Registration to the server completion event.
	 */
	public void registrationDone();

	/**
	 * Disconnection completion event.
	 */
	public void didDisconnect();


	/**********************************************************************************/
	/*                              CallState Change Template                         */
	/**********************************************************************************/
	/**
	 * Connection to the listen CallState change events.
	 *
	 * @param status new CallState.
	 */
	public void callStateChanged(String status);


	/**********************************************************************************/
	/*                        Incoming Event Template                                 */
	/**********************************************************************************/
	/**
	 * Start ringtone event.
	 *
	 * Check for proper incoming call using two types of information of audio and visual
	 *
	 * <b>step1 :</b> incoming call soft phone.<br>
	 * <b>step2 :</b> you are getting information that when the incoming sound call of the communication software.<br>
	 * <b>step3 :</b> take visuals by LiveChatAPI, since finally listen step2 retrieve and check the information of the video call.<br>
	 * <b>step4 :</b> if rtpMapInfo->callid is correct, initiate an answer to the call.<br>
	 *
	 * @param notificationData caller ID.
	 */
	public void showIncomingCallSheet(String notificationData);

	/**
	 * End ringtone event.
	 */
	public void closeIncomingCallSheet();


	/**********************************************************************************/
	/*                             Error Event Template                               */
	/**********************************************************************************/
	/**
	 * SIP connection failure event.
	 */
	public void connectionFailed();

	/**
	 * SIP connection failure event.
	 */
	public void registrationFailed();

	/**
    * SIP connection failure event (tiemout)
    */
	public void registrationTimeout();

	/**
	 * SIP invite failure event.
	 */
	public void inviteStartFailed();


	/**********************************************************************************/
	/*                             Headphone Plug event                               */
	/**********************************************************************************/
	/**
	 * Save mic use photos first and az chagen(bluetooth) the audio device <br>
	 * <b>※</b> If you did not azchage audio device, hearing echo.
	 * Ks_INTENT_HEADSET_PLUG for reception.
	 * HEADSET_PLUG = Headphone. It is not mic.
	 */
	public void headphoneConncected();

	/**
	 * Save mic use photos first and az chagen(phone) the audio device <br>
	 * Ks_INTENT_HEADSET_UNPLUG for reception.
	 * Getting an error if the headphone plugs during call: android.permission.RECORD_AUDIO;
	 */
	public void headphoneDisconnected();


}
