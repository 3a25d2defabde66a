/*
 * An Android service that holds one SIP session in static fields: it keeps the account settings,
 * registers with the server, places, answers and ends calls, and passes library events on to a
 * single SipServiceDelegate. Library events arrive through CallbackDelegate once onCreate hands
 * this instance to Callback.setDelegate. Cellular call interruptions arrive through
 * CallInterruptionDelegate and headset plug broadcasts through HeadphoneStateDelegate. Each event
 * becomes either a delegate call or an action on the manager. The isStartService flag, set by
 * start() and cleared by stop(), gates reconnecting, registration retries and the disconnect
 * notice. A usual order is setConf, then setSipInfo (which may register), then invite or accept,
 * and finally stop(), which hangs up, unregisters and finalizes the manager.
 */
package jp.co.bravino.a9softphoneapi;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.bravino.SipApi.SipCallState;
import jp.co.bravino.SipApi.SipManager;
import jp.co.bravino.SipService.Callback;
import jp.co.bravino.SipService.CallbackDelegate;
import jp.co.bravino.Util.CallInterruptionDelegate;
import jp.co.bravino.Util.CallInterruptionListener;
import jp.co.bravino.Util.HeadphoneStateDelegate;
import jp.co.bravino.Util.HeadphoneStateReceiver;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.LogUtil.SoftPhoneLogLevel;

public class SipService extends Service 
	implements CallbackDelegate, CallInterruptionDelegate, HeadphoneStateDelegate{

	/**
	 * Used only when TalkInfoMonitor does not take a log line and output falls back to LogUtil.
	 */
	private final static String TAG = "SipService";
	private static SipManager sipManager;
	private static SipSettingsInfo sipInfo;
	/**
	 * A null object, so every delegate call can be made without a null check; setDelegate(null)
	 * and unsetDelegate put it back.
	 */
	private static SipServiceDelegateNull 	nullDelegate			= new SipServiceDelegateNull();
	private static SipServiceDelegate   	delegate				= nullDelegate;
	private static String 		 			username;
	private static String		 			pass;
	private static String	     			servAddr;
	private static String talkingUsername;
	private static String talkingSipUsername;
	private static int		     servPort;
	private static boolean       useTCP;
	private static int		     cntReRegister;
	/**
	 * True between start() and stop(); finalizeDone, registrationTimeout and tryToReconnect all
	 * read it.
	 */
	private static boolean       isStartService 		= false;
	private static int	     codecType;
	private static int	     dtmfType;
	private static SipServiceConf serviceConf = new SipServiceConf();
	private static long lastReinviteMillis;
	private static CallInterruptionListener interruptionListener;
	private static HeadphoneStateReceiver   headphoneStateReceiver;
	/**
	 * A daemon Timer that startMonitor replaces and stopMonitor cancels.
	 */
	private static Timer monitor;

	private final IBinder mBinder = new SipServiceLocalBinder();

	/**
	 * The binder hands the running instance straight to the binding client through getService().
	 */
	public class SipServiceLocalBinder extends Binder {
		public SipService getService() {
			return SipService.this;
		}
	}

	private static void sipServiceOutputLog(SoftPhoneLogLevel logLevel, String logMessage) {
		sipServiceOutputLog(logLevel, logMessage, null);
	}
	/**
	 * Tags each line with the simple class name, method and line number of the stack frame at
	 * index 5. A frame that is missing or a stack that is too short leaves the tag and method
	 * empty and the line at 0. Because the index is fixed, adding or removing a wrapper call
	 * between the caller and this method changes which frame gets reported.
	 */
	private static void sipServiceOutputLog(SoftPhoneLogLevel logLevel, String logMessage, Throwable tr) {
		String logTag = null;
		String methodName = null;
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		int lineNumber = 0;
		if (stackTraceElements != null && stackTraceElements.length > 5) {
			StackTraceElement stackTraceElement = stackTraceElements[5];
			if (stackTraceElement != null) {
				String className = stackTraceElement.getClassName();
				int lastIndexOfDot;
				// lastIndexOf gives -1 when the name has no dot, so substring(0) keeps the whole
				// name; "a.b.SipService" becomes "SipService".
				if (className != null && (lastIndexOfDot = className.lastIndexOf(".")) < className.length()) {
					logTag = className.substring(lastIndexOfDot + 1);
	    			
					methodName = stackTraceElement.getMethodName();
	    			
					lineNumber = stackTraceElement.getLineNumber();
				} else {
					logTag = "";
					methodName = "";
				}
			} else {
				logTag = "";
				methodName = "";
			}
		} else {
			logTag = "";
			methodName = "";
		}
    		
		// LogUtil is used only when TalkInfoMonitor reports that it did not output the line, at
		// the matching level; an unlisted level is logged as an error.
		if(TalkInfoMonitor.sharedMonitor().outputLog(logLevel, logTag, methodName, 
			lineNumber, logMessage, tr) == false){
			switch (logLevel) {
			case v:
				LogUtil.v(TAG, logMessage, tr);
				break;
				
			case d:
				LogUtil.d(TAG, logMessage, tr);
				break;

			case w:
				LogUtil.w(TAG, logMessage, tr);
				break;
					
			case e:
				LogUtil.e(TAG, logMessage, tr);
				break;
					
			case i:
				LogUtil.i(TAG, logMessage, tr);
				break;

			default:
				LogUtil.e(TAG, logMessage, tr);
				break;
			}
		}
	}
	@Override
	public void onCreate() {
		sipServiceOutputLog(SoftPhoneLogLevel.i,"");
		super.onCreate();
		// Routes the library's callbacks to this instance until onDestroy unsets them.
		Callback.setDelegate(this);
		interruptionListener = new CallInterruptionListener(this);
		interruptionListener.setCallInterruptionListener(this);
		headphoneStateReceiver = new HeadphoneStateReceiver();
		headphoneStateReceiver.setDelegate(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headphoneStateReceiver, filter);
		start();
		// A state the library reached before the callbacks were wired here (a register sent while
		// this service was still being created) reached no one: it is reported now.
		callStateChangedPrivate(callState());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result = super.onStartCommand(intent, flags, startId);
		sipServiceOutputLog(SoftPhoneLogLevel.i,"onStartCommand result=" + result);
		return result;
	}

	@Override
	public void onDestroy() {
		sipServiceOutputLog(SoftPhoneLogLevel.i,"");
		// stop() runs before the callbacks and the receiver are unhooked, so events raised during
		// its hang-up and unregister can still reach this instance.
		stop();
		Callback.unsetDelegate();
		interruptionListener.unsetListener();
		// Pairs with the registerReceiver in onCreate; Android throws IllegalArgumentException for
		// a receiver that is not registered.
		unregisterReceiver(headphoneStateReceiver);
		super.onDestroy();
	}			

	@Override
	public IBinder onBind(Intent intent) {
		sipServiceOutputLog(SoftPhoneLogLevel.i,"");
		return mBinder;
	}

	/**
	 * Replaces the whole configuration object. The monitor task reads rtpTimeout on every tick, so
	 * a new value applies at once. monitorInterval is read only when startMonitor schedules, so
	 * changing it takes another startMonitor call.
	 */
	public static void setConf(SipServiceConf sipServiceConf){
		serviceConf = sipServiceConf;
		sipServiceOutputLog (SoftPhoneLogLevel.d,"conf:sipOptionInterval=" + serviceConf.sipOptionInterval);
		sipServiceOutputLog (SoftPhoneLogLevel.d,"conf:sipRegisterDefaultInterval=" + serviceConf.sipRegisterDefaultInterval);
		sipServiceOutputLog (SoftPhoneLogLevel.d,"conf:sipRtpTimeout=" + serviceConf.rtpTimeout);
		sipServiceOutputLog (SoftPhoneLogLevel.d,"conf:sipMaxCntTryRegister=" + serviceConf.maxCntTryRegister);
		sipServiceOutputLog (SoftPhoneLogLevel.d,"conf:sipMonitorInterval=" + serviceConf.monitorInterval);
		sipServiceOutputLog (SoftPhoneLogLevel.d,"conf:pauseOnCallStateRinging=" + serviceConf.pauseOnCallStateRinging);
		sipServiceOutputLog (SoftPhoneLogLevel.d,"conf:disconnectOnSipScoketClosed=" + serviceConf.disconnectOnSipScoketClosed);
	}

	/**
	 * Repeated calls do nothing. It resets the per-session state (talking names, retry counter)
	 * but neither creates a manager nor registers.
	 */
	public static synchronized void start() {
		sipServiceOutputLog(SoftPhoneLogLevel.i,"begin start");
		if (isStartService == true) {
			sipServiceOutputLog(SoftPhoneLogLevel.w,"already started");
			sipServiceOutputLog(SoftPhoneLogLevel.i,"end start");
			return;
		}
		isStartService = true;
		talkingUsername = null;
		talkingSipUsername = null;
		cntReRegister = 0;
		lastReinviteMillis = System.currentTimeMillis();

		sipServiceOutputLog(SoftPhoneLogLevel.i,"end start");
	}

	public static synchronized void stop() {
		sipServiceOutputLog(SoftPhoneLogLevel.i,"begin stop");
		// The flag is cleared first, so finalizeDone and registrationTimeout callbacks raised
		// during shutdown neither announce a disconnect nor retry.
		isStartService = false;
		stopMonitor();
		if (sipManager != null) {
			// Hang-up and unregister are each followed by a one-second sleep on the calling
			// thread, which holds the class lock meanwhile, so other synchronized static calls
			// wait about two seconds.
			bye();
			sleepSecPrivate(1);
			sipManager.unregister();
			sleepSecPrivate(1);
		}
		// Finalizes even when no manager is held. Dropping the reference makes the next
		// registerServer build a new manager.
		SipManager.finalizeManager();
		sipManager = null;
		sipServiceOutputLog(SoftPhoneLogLevel.i,"end stop");
	}

	/**
	 * Ignored unless the service is started. Unlike registerServer, it always fetches the manager
	 * for the stored address, port and transport (1 for TCP, 0 otherwise) before registering, even
	 * when one is already connected.
	 */
	public static synchronized void tryToReconnect(boolean withLivechat) {
		sipServiceOutputLog(SoftPhoneLogLevel.i,"begin tryToReconnect");
		if(isStartService == false){
			sipServiceOutputLog(SoftPhoneLogLevel.w,"not start service");
			sipServiceOutputLog(SoftPhoneLogLevel.i,"end tryToReconnect");
			return;
		}
		if(withLivechat == true){
			TalkInfoMonitor.sharedMonitor().restartLivechat();
		}
		sipManager = SipManager.sharedManager(servAddr, servPort, (useTCP ? 1 : 0));
		registerServer();
		sipServiceOutputLog(SoftPhoneLogLevel.i,"end tryToReconnect");
	}

	public static void setSipInfo(SipSettingsInfo sipSettingsInfo) {
		sipServiceOutputLog(SoftPhoneLogLevel.i,"begin setSipInfo");
		if (sipSettingsInfo == null) {
			sipServiceOutputLog(SoftPhoneLogLevel.w,"sipInfo is null");
			sipServiceOutputLog(SoftPhoneLogLevel.i,"end setSipInfo");
			return;
		}
		// All seven values must match the stored ones. A stored null fails the first checks, and a
		// null from the new settings fails equals, so both count as a change; a port moving from
		// 5060 to 5061 alone selects the new-settings branch.
		if (username != null && pass != null &&
				servAddr != null && username.equals(sipSettingsInfo.getUsername()) == true &&
				pass.equals(sipSettingsInfo.getPassword()) == true && servAddr.equals(sipSettingsInfo.getServAddr()) == true
				&& servPort == sipSettingsInfo.getServPort() && codecType == sipSettingsInfo.getCodecType() &&
				dtmfType == sipSettingsInfo.getDtmfType() && useTCP == sipSettingsInfo.getUseTransportTCP()) {
			sipServiceOutputLog(SoftPhoneLogLevel.i,"not change sipInfo");
			// The session counts as registered only when a manager exists, is connected and
			// reports a state other than NULL; otherwise the same settings are registered again.
			if (sipManager != null && sipManager.isConnected() == true && sipManager.getState() != SipCallState.NULL) {
				sipServiceOutputLog(SoftPhoneLogLevel.i,"nothing to do for already registered");
			} else {
				sipServiceOutputLog(SoftPhoneLogLevel.i,"will register");
				registerServer();
			}
		} else {
			sipServiceOutputLog(SoftPhoneLogLevel.i,"new sipInfo");
			// Stored before validation, so sipInfo() and later calls see the new values even when
			// a check below returns early.
			sipInfo = sipSettingsInfo;
			username = sipSettingsInfo.getUsername();
			pass     = sipSettingsInfo.getPassword();
			servAddr = sipSettingsInfo.getServAddr();
			servPort = sipSettingsInfo.getServPort();
			codecType = sipSettingsInfo.getCodecType();
			dtmfType = sipSettingsInfo.getDtmfType();
			useTCP = sipSettingsInfo.getUseTransportTCP();
			// The old registration is dropped, followed by a one-second wait, before the new
			// settings are checked.
			if (sipManager != null) {
				sipServiceOutputLog(SoftPhoneLogLevel.i,"unregister for already registered");
				sipManager.unregister();
				sleepSecPrivate(1);
			}
			if (username == null || username.length() == 0) {
				sipServiceOutputLog(SoftPhoneLogLevel.w,"username is empty");
				sipServiceOutputLog(SoftPhoneLogLevel.i,"end setSipInfo");
				return;
			} else if (pass == null || pass.length() == 0) {
				sipServiceOutputLog(SoftPhoneLogLevel.w,"pass is empty");
				sipServiceOutputLog(SoftPhoneLogLevel.i,"end setSipInfo");
				return;
			} else if (servAddr == null || servAddr.length() == 0) {
				sipServiceOutputLog(SoftPhoneLogLevel.w,"address is empty");
				sipServiceOutputLog(SoftPhoneLogLevel.i,"end setSipInfo");
				return;
			}
			// A manager that is still connected is finalized and no register is sent from here;
			// registerServer runs only on the not-connected branch.
			if(sipManager !=null && sipManager.isConnected() == true){
				sipServiceOutputLog(SoftPhoneLogLevel.i,"will finalize sipManager");
				SipManager.finalizeManager();
			} else {
				sipServiceOutputLog(SoftPhoneLogLevel.i,"will register");
				registerServer();
			}
		}
		sipServiceOutputLog(SoftPhoneLogLevel.i,"end setSipInfo");
	}

	/**
	 * Returns the object last accepted as new settings; it stays unchanged when identical settings
	 * are passed again.
	 */
	public static SipSettingsInfo sipInfo() {
		return sipInfo;
	}

	public static void setDelegate(SipServiceDelegate newDelegate) {

		if(newDelegate == null){
			delegate = nullDelegate;
		} else {
			delegate = newDelegate;
		}
	}

	public static void unsetDelegate() {
		delegate = nullDelegate;
	}

	/**
	 * Three guards each end in connectionFailed(): an empty address, a manager that is still not
	 * connected after being re-created, and empty credentials. The credential check comes after
	 * the manager is obtained, so a connection can be opened even when credentials are missing.
	 * The result of register() arrives later through registrationDone, registrationFailed or
	 * registrationTimeout.
	 */
	public static void registerServer() {

		sipServiceOutputLog(SoftPhoneLogLevel.i,"begin registerServer");

		if (servAddr == null || servAddr.length() == 0) {
			sipServiceOutputLog(SoftPhoneLogLevel.w,"connectionFailed for address is empty");
			connectionFailed();
			sipServiceOutputLog(SoftPhoneLogLevel.i,"end registerServer");
			return;
		}

		// Reuses a connected manager and otherwise asks sharedManager for one at the stored
		// address, port and transport.
		if (sipManager == null || sipManager.isConnected() == false) {
			sipManager = SipManager.sharedManager(servAddr, servPort, (useTCP ? 1: 0));
		}
		if (sipManager.isConnected() == false) {
			sipServiceOutputLog(SoftPhoneLogLevel.w,"connectionFailed for sipManager not connected");
			connectionFailed();
			sipServiceOutputLog(SoftPhoneLogLevel.i,"end registerServer");
			return;
		}
		if (username == null || username.length() == 0 || pass == null || pass.length() == 0) {
			sipServiceOutputLog(SoftPhoneLogLevel.w,"connectionFailed for username, pass is empty");
			connectionFailed();
			sipServiceOutputLog(SoftPhoneLogLevel.i,"end registerServer");
			return;
		}
		sipServiceOutputLog(SoftPhoneLogLevel.i,"ready for register");
		sipManager.setUsername(username);
		sipManager.setPassword(pass);
		// dtmfType is not pushed here; sendDtmf passes it with each tone.
		sipManager.setCodecType(codecType);
		sipManager.register();
		sipServiceOutputLog(SoftPhoneLogLevel.i,"end registerServer");
	}

	/**
	 * Tears down RTP and reports the freshly computed state before telling the delegate that
	 * connecting failed.
	 */
	private static void connectionFailed() {
		sipServiceOutputLog(SoftPhoneLogLevel.i,"");
		SipManager.finalizeRtp();
		callStateChangedPrivate(callState());
		delegate.connectionFailed();
	}

	public static void invite(String username) {
		private_invite(username, false);
	}

	public static void inviteWithLivechat(String username){
		private_invite(username, true);
	}

	/**
	 * TalkInfoMonitor turns the given name into the SIP target, and null means no call can be
	 * placed. Both names are recorded before the invite so talkingUsername() and
	 * talkingSipUsername() can return them once the state is BUSY.
	 */
	private static void private_invite(String username, boolean withLivechat) {

		sipServiceOutputLog(SoftPhoneLogLevel.i,"begin invite");

		if (sipManager == null) {
			sipServiceOutputLog(SoftPhoneLogLevel.w,"failed for sipManager is null");
			delegate.inviteStartFailed();
			sipServiceOutputLog(SoftPhoneLogLevel.i,"end invite");
			return;
		}
		TalkInfoMonitor ms = TalkInfoMonitor.sharedMonitor();
		String toSip = null;
		if(withLivechat == true){
			toSip = ms.prepareInviteWithLivechat(username);
		} else {
			toSip = ms.prepareInvite(username);
		}

		if(toSip == null){
			sipServiceOutputLog(SoftPhoneLogLevel.w,"failed for toSip is null");
			delegate.inviteStartFailed();
			sipServiceOutputLog(SoftPhoneLogLevel.i,"end invite");
			return;
		}
		sipServiceOutputLog(SoftPhoneLogLevel.i,"ready for invite");
		talkingUsername = username;
		talkingSipUsername = toSip;
		sipManager.invite(toSip);
		sipServiceOutputLog(SoftPhoneLogLevel.i,"end invite");
	}

	public static void accept() {
		if (sipManager != null) {
			sipServiceOutputLog(SoftPhoneLogLevel.i,"");
			sipManager.answerCall();
		}
	}

	public static void decline() {
		if (sipManager != null) {
			sipServiceOutputLog(SoftPhoneLogLevel.i,"");
			sipManager.declineCall();
		}
	}

	/**
	 * With a manager, the library ends the call and reports the outcome. Without one, RTP is
	 * finalized here and the state is reported directly.
	 */
	public static void bye() {

		sipServiceOutputLog(SoftPhoneLogLevel.i,"");
		if (sipManager != null) {
			sipManager.endCall();
		} else {
			SipManager.finalizeRtp();
			callStateChangedPrivate(callState());
		}
	}

	public static void sendDtmf(String dtmfVal) {
		if (sipManager != null) {
			// The stored int is cast to byte, so only its low 8 bits reach the library.
			sipManager.sendDtmf(dtmfVal, (byte)dtmfType);
		}
	}

	public static boolean isTalking() {
		// RTP activity alone is not enough here, unlike in callState(); the manager must also be
		// in BUSY or WAIT_BUSY.
		if (SipManager.isRtpTalking() == false) {
			return false;
		}
		if (sipManager == null) {
			return false;
		} 
		int state = sipManager.getState();

		// BUSY: call established, WAIT_BUSY: call being set up
		if (state == SipCallState.BUSY || state == SipCallState.WAIT_BUSY) {
			return true;
		} else {
			return false;
		}
	}

	public static String talkingUsername() {
		// Returns the recorded name only in the BUSY state and null otherwise, even while a name
		// is still stored.
		int callState = callState();
		if(callState != SipCallState.BUSY){
			return null;
		}
		return talkingUsername;
	}

	/**
	 * Active RTP counts as BUSY whatever the manager reports. Without RTP, a connected manager's
	 * own state is used, and anything else gives NULL.
	 */
	public static int callState() {
		if (SipManager.isRtpTalking()) {
			return SipCallState.BUSY;
		} else if(sipManager != null && sipManager.isConnected() == true){
			return sipManager.getState();
		}
		return SipCallState.NULL;
	}

	/**
	 * The numeric state as a decimal string; this is the form the delegate receives.
	 */
	public static String callStateStr() {
		return String.valueOf(callState());
	}

	/**
	 * Acts on the AudioManager of the given context, independent of the SIP session.
	 */
	@Deprecated
	public static void setSpeaker(boolean useSpeaker, Context context){
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setSpeakerphoneOn(useSpeaker);
	}

	public static void setSoundVanish(boolean isVanished) {
		if(sipManager == null){
			sipServiceOutputLog (SoftPhoneLogLevel.w,"sipManager is null");
			return;
		}
		sipManager.setSoundVanish(isVanished);
	}

	public static boolean isPauseAudio(){
		boolean isPause = false;
		if(sipManager == null){
			sipServiceOutputLog (SoftPhoneLogLevel.w,"sipManager is null");
		} else {
			isPause = sipManager.isPauseAudio();
		}
		return isPause;
	}

	public static void pauseAudio(){
		if(sipManager == null){
			sipServiceOutputLog (SoftPhoneLogLevel.w,"sipManager is null");
		} else {
			sipManager.pauseAudio();
		}
	}

	public static void restartAudio(){
		if(sipManager == null){
			sipServiceOutputLog (SoftPhoneLogLevel.w,"sipManager is null");
		} else {
			sipManager.restartAudio();
		}
	}

	public static void reinvite(){
		if(sipManager == null){
			sipServiceOutputLog (SoftPhoneLogLevel.w,"sipManager is null");
		} else {
			sipManager.reinvite();
		}
	}

	/**
	 * Gives 0 when there is no manager, otherwise whatever the library returns.
	 */
	public static int setDtmfRingingTime(int time){
		if(sipManager == null){
			return 0;
		}
		return sipManager.setDtmfRingingTime(time);
	}
		
	/**
	 * The stored username, returned whether or not it was valid or registered.
	 */
	public static String sipUsername() {
		return username;
	}

	public static String talkingSipUsername(){
		int callState = callState();
		if(callState != SipCallState.BUSY){
			return null;
		}
		return talkingSipUsername;
	}

	public static void chgAudioPlayerVolume(int value) {
		if(sipManager == null){
			sipServiceOutputLog (SoftPhoneLogLevel.w,"sipManager is null");
		} else {
			sipManager.setAudioPlayerVolume(value);
		}
	}

	/**
	 * The argument is only logged. The delegate receives callStateStr(), computed anew, so with
	 * RTP still running it gets BUSY whatever state was passed in.
	 */
	private static void callStateChangedPrivate(int state) {
		sipServiceOutputLog( SoftPhoneLogLevel.i,"callStateChanged:" + state);
		delegate.callStateChanged(callStateStr());
	}

	/**
	 * Cancels any earlier timer and schedules a daemon task. The first run comes after
	 * monitorInterval seconds and then every monitorInterval seconds; a value of 0 or less makes
	 * schedule throw IllegalArgumentException.
	 */
	public static synchronized void startMonitor(){
		sipServiceOutputLog(SoftPhoneLogLevel.i,"begin startMonitor");
		if(monitor != null){
			monitor.cancel();
		}
		monitor = new Timer(true);
		monitor.schedule(new TimerTask(){
			public void run(){
				// Ticks do nothing while the username, password or address is empty.
				if (username == null || username.length() == 0 ||
						pass == null || pass.length() == 0  ||
						servAddr == null || servAddr.length() == 0) {
					return;
				}
				double rtpTime = SipManager.getRtpTime();
				// rtpTimeout is multiplied by 1000 before the comparison, so with 30 the call is
				// ended once getRtpTime() exceeds 30000.
				if(rtpTime > serviceConf.rtpTimeout * 1000){
					sipServiceOutputLog(SoftPhoneLogLevel.w,"endCall for rtpTimeout" 
					+ rtpTime);
					sipManager.endCall();
				}
			}
		},serviceConf.monitorInterval * 1000,serviceConf.monitorInterval * 1000);
		sipServiceOutputLog(SoftPhoneLogLevel.i,"end startMonitor");
	}

	/**
	 * Cancels without clearing the reference; startMonitor cancels it again before replacing it.
	 */
	public static synchronized void stopMonitor(){
		if(monitor != null){
			monitor.cancel();
		}
	}

	@Override
	public void callStateChanged(int state) {
		callStateChangedPrivate(state);
	}

	@Override
	public void finalizeDone() {
		
		sipServiceOutputLog( SoftPhoneLogLevel.i,"begin finalizeDone");

		if(isStartService == false){
			sipServiceOutputLog( SoftPhoneLogLevel.i,"not start service");
			sipServiceOutputLog( SoftPhoneLogLevel.i,"end finalizeDone");
			return;
		}
		if (servAddr == null || servAddr.length() == 0) {
			sipServiceOutputLog( SoftPhoneLogLevel.i,"address is empty");
			sipServiceOutputLog( SoftPhoneLogLevel.i,"end finalizeDone");
			return;
		}
		sipServiceOutputLog( SoftPhoneLogLevel.i,"Notifies it is possible to re-connection");
		if(delegate != null){
			delegate.didDisconnect();
		}
		sipServiceOutputLog( SoftPhoneLogLevel.i,"end finalizeDone");
	}

	@Override
	public void incomingCall(String username) {
		sipServiceOutputLog( SoftPhoneLogLevel.i,"");
		talkingUsername = TalkInfoMonitor.sharedMonitor().incomingUsername(username);
		talkingSipUsername = username;
		delegate.showIncomingCallSheet(talkingUsername);
	}

	@Override
	public void registrationDone() {
		sipServiceOutputLog( SoftPhoneLogLevel.i,"");
		cntReRegister = 0;
		delegate.registrationDone();
	}

	@Override
	public void registrationFailed() {
		sipServiceOutputLog( SoftPhoneLogLevel.w,""); 
		cntReRegister = 0;
		delegate.registrationFailed();
	}
	@Override
	public void registrationTimeout() {
		sipServiceOutputLog( SoftPhoneLogLevel.w,"cntReRegister" + cntReRegister + "," + serviceConf.maxCntTryRegister);
		if(isStartService == false){
			sipServiceOutputLog( SoftPhoneLogLevel.w,"not start Service");
			cntReRegister = 0;
			delegate.registrationTimeout();
			return;
		}
		if (cntReRegister++ < serviceConf.maxCntTryRegister) {
			sipServiceOutputLog( SoftPhoneLogLevel.w,"will register");
			registerServer();
		} else {
			sipServiceOutputLog( SoftPhoneLogLevel.w,"over count reRegister");
			cntReRegister = 0;
			delegate.registrationTimeout();
		}
	}

	@Override
	public void recvOptions() {
	}

	@Override
	public void unRegistrationDone() {
		sipServiceOutputLog( SoftPhoneLogLevel.i,"");
	}

	@Override
	public void unRegistrationFailed() {
		sipServiceOutputLog( SoftPhoneLogLevel.w,"");
	}

	@Override
	public void audioCallStateEstablished() {
		sipServiceOutputLog( SoftPhoneLogLevel.i,"");
		TalkInfoMonitor.sharedMonitor().startTalkMonitor();
		delegate.audioCallEstablished();
	}

	@Override
	public void audioCallCanceled(String username) {
		sipServiceOutputLog( SoftPhoneLogLevel.i,"");
		delegate.closeIncomingCallSheet();
	}

	@Override
	public void audioCallEnded() {
		sipServiceOutputLog( SoftPhoneLogLevel.i,"");
		TalkInfoMonitor.sharedMonitor().stopTalkMonitor();
		delegate.closeIncomingCallSheet();
	}

	@Override
	public void callEnded() {
		sipServiceOutputLog( SoftPhoneLogLevel.i,"");
	}

	@Override
	public void inviteServerError() {
		sipServiceOutputLog( SoftPhoneLogLevel.i,""); 
		delegate.inviteStartFailed();
	}

	@Override
	public void recvSipMsgEnded() {
		if (serviceConf.disconnectOnSipScoketClosed == false) {
			sipServiceOutputLog( SoftPhoneLogLevel.i,"recvSipMsgEnded but not finalize");
			return;
		}
		sipServiceOutputLog( SoftPhoneLogLevel.i,"recvSipMsgEnded then will finalize");
		TalkInfoMonitor.sharedMonitor().stopLivechat();
		Thread finalizeThread = new Thread(new Runnable(){
			public void run(){
				SipManager.finalizeManager();
			}
		});
		finalizeThread.start();
	}

	@Override
	public void onCallStateRinging() {
		sipServiceOutputLog( SoftPhoneLogLevel.i,"");
		if(serviceConf != null && serviceConf.pauseOnCallStateRinging == true){
			sipServiceOutputLog( SoftPhoneLogLevel.i,"pause audio");
			pauseAudio();
		} else {
			sipServiceOutputLog( SoftPhoneLogLevel.i,"will bye");
			bye();
		}
	}

	@Override
	public void onCallStateOffHook() {
		sipServiceOutputLog( SoftPhoneLogLevel.i,"");
	}

	@Override
	public void onCallStateIdle() {
		sipServiceOutputLog( SoftPhoneLogLevel.i,"");
		if(serviceConf != null && serviceConf.pauseOnCallStateRinging == true){
			sipServiceOutputLog( SoftPhoneLogLevel.i,"will restart audio");
			restartAudio();
		} else {
			sipServiceOutputLog( SoftPhoneLogLevel.i,"nothing to do");
		}
	}

	@Override
	public void headphoneConnected() {
		delegate.headphoneConncected();
	}

	@Override
	public void headphoneDisconnected() {
		delegate.headphoneDisconnected();
	}

	/**
	 * An interrupt ends the wait early and is only printed; the caller goes on as usual.
	 */
	private static void sleepSecPrivate(long second) {

		try {
			Thread.sleep(second * 1000);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
}
