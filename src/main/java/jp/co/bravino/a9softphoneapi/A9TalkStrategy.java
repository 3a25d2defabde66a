package jp.co.bravino.a9softphoneapi;

import android.content.Context;
import android.view.SurfaceView;

import java.util.HashMap;

import jp.co.bravino.MediaCtrler.VideoRecorder2;
import jp.co.bravino.SipApi.SipCallState;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.LogUtil.SoftPhoneLogLevel;

public class A9TalkStrategy implements TalkInfoMonitorStrategy {
	private final static String TAG = "A9TalkStrategy";
	private Context context;
	private volatile boolean runMonitor = false;
	/** Counts the starts of the monitor; a polling thread whose start is no longer the last one ends. */
	private volatile int monitorStarts = 0;
	private A9TalkStrategyDelegate delegate;
	private LiveChatService liveChatService;
	private LiveChatServiceDelegate a9LivechatDelegate;

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}

	@Override
	public void setA9TalkStrategyDelegate(Object delegate) throws ClassCastException {
		this.delegate = (A9TalkStrategyDelegate) delegate;
	}

	@Override
	public void setA9LiveChatServiceDelegate(Object delegate) throws ClassCastException {
		this.a9LivechatDelegate = (LiveChatServiceDelegate) delegate;
	}


	private class TalkInfo {
		private String ctiID;
		private String mySipUsername;
		private String toSipUsername;
		private String toIdcode;
		private String isLivechat;
		private boolean isCaller;

		public TalkInfo(String ctiID, String mySipUsername, String toSipUsername, String toIdcode, String isLivechat, boolean isCaller) {
			this.ctiID = ctiID;
			this.mySipUsername = mySipUsername;
			this.toSipUsername = toSipUsername;
			this.toIdcode = toIdcode;
			this.isLivechat = isLivechat;
			this.isCaller = isCaller;
		}

		public String getCtiID() {
			return ctiID;
		}

		public String getMySipUsername() {
			return mySipUsername;
		}

		public String getToSipUsername() {
			return toSipUsername;
		}

		public String getToIdcode() {
			return toIdcode;
		}

		public String getIsLivechat() {
			return isLivechat;
		}

		public boolean getIsCaller() {
			return isCaller;
		}
	}

	/**
	 * waitInfo holds an incoming call between checkIncoming and accept or decline; talkInfo holds
	 * the active call.
	 */
	private TalkInfo waitInfo = new NullTalkInfo();
	private volatile TalkInfo talkInfo = new NullTalkInfo();

	/**
	 * Placeholder whose fields are all "0", used instead of null so getters never return null;
	 * decline tests the "0" id to detect it.
	 */
	private class NullTalkInfo extends TalkInfo {
		public NullTalkInfo() {
			super("0", "0", "0", "0", "0", false);
		}
	}

	@Override
	public HashMap<String, String> checkIncoming(String pushIdcode) {
		a9talkOutputLog(SoftPhoneLogLevel.i,"begin checkIncoming");

		AccountSettingsInfo membDefault = AccountSettingsInfo.getUserDefaults(context);
		a9talkOutputLog(SoftPhoneLogLevel.d,"membAuth:idcode=" + membDefault.getIdcode());
		a9talkOutputLog(SoftPhoneLogLevel.d,"membAuth:pass=****");
		a9talkOutputLog(SoftPhoneLogLevel.d,"membAuth:userType=" + membDefault.getUserType());
		a9talkOutputLog(SoftPhoneLogLevel.d,"membAuth:deviceToken=" + membDefault.getDeviceToken());
		a9talkOutputLog(SoftPhoneLogLevel.d,"membAuth:progId=" + membDefault.getProgID());
		HashMap<String,String> membAuthResult
				= A9SoftPhoneUtil.comMembAuth(membDefault.getIdcode(), membDefault.getPassword(), membDefault.getUserType(), membDefault.getDeviceToken(), membDefault.getProgID());

		if (membAuthResult == null) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for membAuth result is null");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end checkIncoming");
			return null;
		}
		String resultCode = membAuthResult.get("result");
		a9talkOutputLog(SoftPhoneLogLevel.i,"resultCode=" + resultCode);
		// A non-null map with no "result" entry would throw here, unlike the other calls, which
		// map a null reply to "".
		if (!resultCode.equals("0")) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for resultCode not success");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end checkIncoming");
			return null;
		}

		String sipUsername = membAuthResult.get("sip_username");
		if (sipUsername == null || sipUsername.equals("")) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for sipUsername is empty");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end checkIncoming");
			return null;
		}

		HashMap<String, String> waitingHash = waitingInfo(membDefault.getIdcode());
		if (waitingHash == null) {
			a9talkOutputLog(SoftPhoneLogLevel.i,"waitingInfo is null");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end checkIncoming");
			return null;
		}
		String ccid = waitingHash.get("cti_com_id");
		String fromIdcode = waitingHash.get("from_idcode");
		String fromSip = waitingHash.get("from_tel");
		String mySip = waitingHash.get("to_tel");
		String isLivechat = waitingHash.get("is_livechat");
		a9talkOutputLog(SoftPhoneLogLevel.i,"ccid=" + ccid);
		a9talkOutputLog(SoftPhoneLogLevel.d,"waitingInfo=" + waitingHash.toString());

		if (ccid == null || fromIdcode == null || fromSip == null || mySip == null) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for invalid waitingInfo");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end checkIncoming");
			return null;
		}

		// A null pushIdcode skips this check; otherwise the waiting call must come from the idcode
		// named in the push.
		if (pushIdcode != null && !pushIdcode.equals(fromIdcode)) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for not expected idcode");
			a9talkOutputLog(SoftPhoneLogLevel.d,"pushIdcode=" + pushIdcode);
			a9talkOutputLog(SoftPhoneLogLevel.d,"fromIdcode=" + fromIdcode);
			a9talkOutputLog(SoftPhoneLogLevel.i,"end checkIncoming");
			return null;
		}

		// Call state 3 is treated as busy, as is an ongoing talk below; either way waitInfo is
		// left unchanged.
		if (SipService.callState() == SipCallState.WAIT_BUSY) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for busy (incoming call)");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end checkIncoming");
			return null;
		}

		if (SipService.isTalking()) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for busy (talking)");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end checkIncoming");
			return null;
		}

		// The caller's numbers are stored from this side's view: to_tel is ours and from_tel the
		// peer's. Resetting runMonitor ends any running monitor loop.
		waitInfo =  new TalkInfo(ccid, mySip, fromSip, fromIdcode, isLivechat, false);
		runMonitor = false;
		a9talkOutputLog(SoftPhoneLogLevel.d,"waitInfo=" + waitInfo.toString());
		a9talkOutputLog(SoftPhoneLogLevel.i,"ready for incoming :ccid=" + ccid);
		a9talkOutputLog(SoftPhoneLogLevel.i,"end checkIncoming");
		return waitingHash;
	}

	@Override
	public boolean prepareAccept() {
		a9talkOutputLog(SoftPhoneLogLevel.i,"begin prepareAccept :ccid =" + waitInfo.getCtiID());
		int callState = SipService.callState();
		// Accept proceeds only in call state 2; any other state returns false and leaves waitInfo
		// as it is.
		if (callState != SipCallState.IDLE) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for invalid call state is " + callState);
			a9talkOutputLog(SoftPhoneLogLevel.i,"end prepareAccept");
			return false;
		}

		// A sip username mismatch or an ongoing talk drops the pending call, unlike the call-state
		// check above.
		if (!waitInfo.getMySipUsername().equals(SipService.sipUsername())) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for invalid sip username");
			a9talkOutputLog(SoftPhoneLogLevel.d,"waitInfo.getMySipUsername=" + waitInfo.getMySipUsername());
			a9talkOutputLog(SoftPhoneLogLevel.d,"SipService.sipUsername=" + SipService.sipUsername());
			waitInfo =  new NullTalkInfo();
			a9talkOutputLog(SoftPhoneLogLevel.i,"end prepareAccept");
			return false;
		}

		if (SipService.isTalking()) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for talking");
			waitInfo =  new NullTalkInfo();
			a9talkOutputLog(SoftPhoneLogLevel.i,"end prepareAccept");
			return false;
		}

		// Must run before waitInfo is cleared, because sendServerPrepareAccept reads the call id
		// from waitInfo.
		HashMap<String,String> sendServerPrepareAcceptResult = sendServerPrepareAccept();
		String resultCode;
		// A null server reply becomes "", so the equals check below fails instead of throwing.
		if(sendServerPrepareAcceptResult != null){
			resultCode = sendServerPrepareAcceptResult.get("result");
		}else{
			resultCode = "";
		}
		a9talkOutputLog(SoftPhoneLogLevel.i,"stateChange:resultCode="+resultCode);
		if (!resultCode.equals("0")) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for resultCode not success");
			waitInfo =  new NullTalkInfo();
			a9talkOutputLog(SoftPhoneLogLevel.i,"end prepareAccept");
			return false;
		}

		// The accepted call becomes the active one with isCaller false; waitInfo is then cleared
		// so a second accept or decline finds no pending call.
		talkInfo = new TalkInfo(waitInfo.getCtiID(), waitInfo.getMySipUsername(), waitInfo.getToSipUsername(), waitInfo.getToIdcode(), waitInfo.getIsLivechat(), false);
		waitInfo = new NullTalkInfo();
		a9talkOutputLog(SoftPhoneLogLevel.d,"talkInfo=" + talkInfo.toString());
		a9talkOutputLog(SoftPhoneLogLevel.i,"ready for talk :ccid =" + talkInfo.getCtiID());
		a9talkOutputLog(SoftPhoneLogLevel.i,"end prepareAccept");
		return true;

	}
	@Override
	public boolean decline() {
		a9talkOutputLog(SoftPhoneLogLevel.i,"begin decline :ccid=" + waitInfo.getCtiID());
		// "0" is the id that NullTalkInfo carries, so it marks that no incoming call is pending.
		if (waitInfo.getCtiID().equals("0")) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for not incoming");
			waitInfo =  new NullTalkInfo();
			a9talkOutputLog(SoftPhoneLogLevel.i,"end decline");
			return false;
		}
		HashMap<String,String> sendServerDeclineResult = sendServerDecline();
		String resultCode;
		if(sendServerDeclineResult != null){
			resultCode = sendServerDeclineResult.get("result");
		}else{
			resultCode = "";
		}
		a9talkOutputLog(SoftPhoneLogLevel.i,"stateChange6:resultCode="+resultCode);

		// The pending call is dropped and true returned whatever the server answered; the result
		// code is only logged.
		waitInfo =  new NullTalkInfo();
		a9talkOutputLog(SoftPhoneLogLevel.i,"end decline");
		return true;
	}
	@Override
	public String prepareInvite(String toIdcode) {
		return private_prepareInvite(toIdcode, false);
	}
	@Override
	public String prepareInviteWithLivechat(String toIdcode) {
		return private_prepareInvite(toIdcode, true);
	}

	private String private_prepareInvite(String toIdcode, boolean isLivechat) {
		a9talkOutputLog(SoftPhoneLogLevel.i,"begin prepareInvite :isLivechat=" + isLivechat);
		// Clears any earlier call and stops a running monitor before the new invite, even if the
		// invite then fails.
		talkInfo = new NullTalkInfo();
		runMonitor = false;
		if (SipService.isTalking()) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for busy(talking)");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end prepareInvite");
			return null;
		}
		HashMap<String,String> myResult = new HashMap<String, String>();
		// The flag is sent to the server as "1" or "0" and stored the same way in talkInfo, where
		// restartLivechat expects "1".
		if (isLivechat) {
			myResult.put("is_livechat","1");
		}else {
			myResult.put("is_livechat","0");
		}

		HashMap<String,String> regSipInfoResult = inviteSipInfo(toIdcode, myResult);
		String resultCode;
		if(regSipInfoResult != null){
			resultCode = regSipInfoResult.get("result");
		}else{
			resultCode = "";
		}
		a9talkOutputLog(SoftPhoneLogLevel.i,"regSipInfo:resultCode="+resultCode);
		if (!resultCode.equals("0")) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for resultCode not success");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end prepareInvite");
			return null;
		}

		String ccid = regSipInfoResult.get("id");
		String mySip = regSipInfoResult.get("tel");
		String toSip = regSipInfoResult.get("tel2");
		a9talkOutputLog(SoftPhoneLogLevel.i,"prepareInvite get ccid:" + ccid);
		if (ccid == null || mySip == null || toSip == null) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for invalid invite info");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end prepareInvite");
			return null;
		}

		AccountSettingsInfo ad = AccountSettingsInfo.getUserDefaults(context);
		// tel is taken as this device's number only when the account type is "memb"; for any other
		// type, or with no stored settings, tel and tel2 are swapped before the check against
		// SipService.
		if (ad == null || !ad.getUserType().equals("memb")) {
			String q = mySip;
			mySip = toSip;
			toSip = q;
		}
		// Fails without storing talkInfo, which was already reset above, so a rejected invite
		// leaves no active call.
		if (!mySip.equals(SipService.sipUsername())) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for invalid sip username");
			a9talkOutputLog(SoftPhoneLogLevel.d,"mySip="+mySip);
			a9talkOutputLog(SoftPhoneLogLevel.d,"sipService.sipUsername()="+SipService.sipUsername());
			a9talkOutputLog(SoftPhoneLogLevel.i,"end prepareInvite");
			return null;
		}

		// isCaller true marks this side as the one that invited; startLivechat passes it on to
		// LiveChatService.
		talkInfo = new TalkInfo(ccid, mySip, toSip, toIdcode, (isLivechat?"1":"0"), true);
		a9talkOutputLog(SoftPhoneLogLevel.d,"talkInfo=" + talkInfo.toString());
		a9talkOutputLog(SoftPhoneLogLevel.i,"ready for invite :ccid =" + talkInfo.getCtiID());
		a9talkOutputLog(SoftPhoneLogLevel.i,"end prepareInvite");
		return toSip;
	}

	@Override
	public void startTalkMonitor() {
		a9talkOutputLog(SoftPhoneLogLevel.i,"begin startTalkMonitor");

		synchronized (this) {
			// The flag check and set happen under the lock so two concurrent calls cannot start
			// two polling threads.
			if (runMonitor) {
				a9talkOutputLog(SoftPhoneLogLevel.w,"already started");
				a9talkOutputLog(SoftPhoneLogLevel.i,"end startTalkMonitor");
				return;
			}

			runMonitor = true;
			final int thisStart = ++monitorStarts;

			new Thread(new Runnable() {
				@Override
				public void run() {
					a9talkOutputLog(SoftPhoneLogLevel.i,"startTalkMonitor start run roop");
					// The loop sleeps before its first check, so nothing is verified in the first
					// second after start. Setting runMonitor false (stopTalkMonitor,
					// checkIncoming, prepareInvite), or a later start, ends it at the end of the
					// current sleep, before another check.
					while (runMonitor) {
						try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}
						if (!runMonitor || thisStart != monitorStarts) {
							break;
						}

						if (talkInfo == null) {
							a9talkOutputLog(SoftPhoneLogLevel.i,"startTalkMonitor break for talkInfo is null");
							SipService.bye();
							break;
						}

						// Each tick compares the stored call with what SipService reports; a
						// mismatch on either side hangs up with bye and ends monitoring.
						if (!talkInfo.getMySipUsername().equals(SipService.sipUsername())) {
							a9talkOutputLog(SoftPhoneLogLevel.i,"startTalkMonitor break for difference my sip username");
							a9talkOutputLog(SoftPhoneLogLevel.d,"talkInfo.getMySipUsername=" + talkInfo.getMySipUsername());
							a9talkOutputLog(SoftPhoneLogLevel.d,"SipService.sipUsername=" + SipService.sipUsername());
							SipService.bye();
							break;
						}

						if (!talkInfo.getToSipUsername().equals(SipService.talkingSipUsername())) {
							a9talkOutputLog(SoftPhoneLogLevel.i,"startTalkMonitor break for difference peer sip username");
							a9talkOutputLog(SoftPhoneLogLevel.d,"talkInfo.getToSipUsername=" + talkInfo.getToSipUsername());
							a9talkOutputLog(SoftPhoneLogLevel.d,"SipService.talkingSipUsername=" + SipService.talkingSipUsername());
							SipService.bye();
							break;
						}

						// A failed lookup or a non-"0" result does not stop monitoring; the next
						// tick simply retries.
						HashMap<String,String> talkingInfo = searchTalk(talkInfo.getCtiID());
						if(talkingInfo == null){
							continue;
						}
						String resultCode = talkingInfo.get("result");
						if (resultCode == null || !resultCode.equals("0")) {
							continue;
						}

						String isTalking = talkingInfo.get("talking_now");
						// Unlike a failed lookup, a talking_now other than "1" ends monitoring,
						// without bye.
						if (isTalking == null || !isTalking.equals("1")) {
							a9talkOutputLog(SoftPhoneLogLevel.i,"startTalkMonitor break for isTalking is " + isTalking);
							break;
						}

						// States null, "0" and "1" mean keep waiting; the first other state is
						// passed to talkStartInfo once and the loop ends.
						String state = talkingInfo.get("state");
						if (state == null
								|| state.equals("0")
								|| state.equals("1")
								)
						{
							continue;
						}

						if (delegate != null) {
							delegate.talkStartInfo(talkingInfo);
						}
						a9talkOutputLog(SoftPhoneLogLevel.i,"startTalkMonitor break for state is " + state);
						break;
					}
					a9talkOutputLog(SoftPhoneLogLevel.i,"startTalkMonitor stop run roop");
				}
			}).start();

			a9talkOutputLog(SoftPhoneLogLevel.i,"end startTalkMonitor");
		}
	}

	@Override
	public void stopTalkMonitor() {
		a9talkOutputLog(SoftPhoneLogLevel.i,"begin stopTalkMonitor");

		synchronized (this) {
			runMonitor = false;


			// Captured before talkInfo is reset so the poller keeps the id of the call being
			// ended; it reads localCtiID, never talkInfo. A NullTalkInfo yields "0", not null, so
			// the null branch only catches a TalkInfo built with a null id.
			final String localCtiID = talkInfo.getCtiID();
			talkInfo = new NullTalkInfo();

			if (localCtiID == null) {
				a9talkOutputLog(SoftPhoneLogLevel.i,"localCtiID is null");
				a9talkOutputLog(SoftPhoneLogLevel.i,"end stopTalkMonitor");
				return;
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					a9talkOutputLog(SoftPhoneLogLevel.i,"stopTalkMonitor start run roop:ccid=" + localCtiID);

					while (!runMonitor) {
						try {Thread.sleep(1000);} catch (InterruptedException e) {e.printStackTrace();}

						String ccID = localCtiID;
						if (ccID == null) {
							a9talkOutputLog(SoftPhoneLogLevel.i,"stopTalkMonitor break for ccid is null");
							break;
						}

						HashMap<String,String> talkingInfo = searchTalk(ccID);
						if (talkingInfo == null) {
							a9talkOutputLog(SoftPhoneLogLevel.i,"stopTalkMonitor break for talkingInfo is null");
							break;
						}

						String resultCode = talkingInfo.get("result");
						if (resultCode == null || !resultCode.equals("0")) {
							a9talkOutputLog(SoftPhoneLogLevel.i,"stopTalkMonitor break for resultCode is not success");
							break;
						}

						String isTalking = talkingInfo.get("talking_now");
						if (isTalking == null) {
							a9talkOutputLog(SoftPhoneLogLevel.i,"stopTalkMonitor break for isTalking is null");
							break;
						}
						// Only talking_now "0" saves my_po_new as the member point and reports
						// talkEndInfo; any other value other than "1" ends the poll without
						// reporting.
						if (!isTalking.equals("1")) {
							if (isTalking.equals("0")) {
								AccountSettingsInfo.setUserDefaultsMembPoint(talkingInfo.get("my_po_new"), context);
								if (delegate != null) {
									delegate.talkEndInfo(talkingInfo);
								}
								a9talkOutputLog(SoftPhoneLogLevel.i,"stopTalkMonitor break for isTalking is " + isTalking);
							}
							break;
						}

						// A null state or state "2" keeps polling; any other state ends the poll
						// without reporting.
						String state = talkingInfo.get("state");
						if (!(state == null || state.equals("2")) ){
							a9talkOutputLog(SoftPhoneLogLevel.i,"stopTalkMonitor break for state is " + state);
							break;
						}

					}
				}
			}).start();
			a9talkOutputLog(SoftPhoneLogLevel.i,"end stopTalkMonitor");
		}
	}

	@Override
	public HashMap<String,String> syncronizeInfoWithServer() {
		if (talkInfo == null) {
			return null;
		}
		return searchTalk(talkInfo.getCtiID());
	}
	@Override
	public String username() {
		return AccountSettingsInfo.getUserDefaults(context).getIdcode();
	}
	@Override
	public String incomingUsername(String ccid) {
		if (talkInfo == null) {
			return null;
		}
		return talkInfo.getToIdcode();
	}

	@Override
	public void startLivechat(String host, int port, String sessionID) {
		a9talkOutputLog(SoftPhoneLogLevel.i,"begin startLivechat");
		if (talkInfo == null) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for  talkInfo is null");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end startLivechat");
			return;
		}
		boolean isCaller = talkInfo.getIsCaller();
		a9talkOutputLog(SoftPhoneLogLevel.i,"isCaller ? " + isCaller);
		VideoRecorder2.captureView = new SurfaceView(context);
		// The service field is set before the thread starts, so the thread uses this instance;
		// stopLivechat and restartLivechat act on the same one.
		liveChatService = new LiveChatService(host, port, talkInfo.getMySipUsername(), sessionID, talkInfo.getToSipUsername(), talkInfo.getCtiID(), "SipPhone", isCaller, false, false, a9LivechatDelegate);
		new Thread(new Runnable() {
			@Override
			public void run() {
				liveChatService.startService();
		}}).start();
		a9talkOutputLog(SoftPhoneLogLevel.i,"ready for livechat:ccid=" + talkInfo.getCtiID());
		a9talkOutputLog(SoftPhoneLogLevel.i,"end startLivechat");
	}

	@Override
	public void stopLivechat() {
		a9talkOutputLog(SoftPhoneLogLevel.i,"begin stopLivechat");
		if (liveChatService == null) {
			a9talkOutputLog(SoftPhoneLogLevel.i,"liveChatService is null");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end stopLivechat");
			return;
		}
		a9talkOutputLog(SoftPhoneLogLevel.i,"ready for stop livechat");
		liveChatService.stopService();
		a9talkOutputLog(SoftPhoneLogLevel.i,"end stopLivechat");
	}

	@Override
	public boolean restartLivechat() {
		a9talkOutputLog(SoftPhoneLogLevel.i,"begin restartLivechat");

		if (talkInfo == null) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for  talkInfo is null");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end restartLivechat");
			return false;
		}
		String isLive = talkInfo.getIsLivechat();
		// Only a call stored with is_livechat "1" can restart; an existing service is reused with
		// the current delegate.
		if (isLive == null || !(isLive.equals("1"))) {
			a9talkOutputLog(SoftPhoneLogLevel.w,"failed for  talkInfo is not livechat");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end restartLivechat");
			return false;
		}
		if (liveChatService == null) {
			a9talkOutputLog(SoftPhoneLogLevel.i,"liveChatService is null");
			a9talkOutputLog(SoftPhoneLogLevel.i,"end restartLivechat");
			return false;
		}
		a9talkOutputLog(SoftPhoneLogLevel.i,"ready for restart livechat");

		new Thread(new Runnable() {
			@Override
			public void run() {
				liveChatService.restartService(a9LivechatDelegate);
		}}).start();

		a9talkOutputLog(SoftPhoneLogLevel.i,"end restartLivechat");
		return true;
	}

	@Override
	public LiveChatService getLiveChatService() {
		return liveChatService;
	}

	protected HashMap<String,String> inviteSipInfo(String callee, HashMap<String,String> myResult) {
		AccountSettingsInfo membDefault = AccountSettingsInfo.getUserDefaults(context);
		HashMap<String,String> regSipInfoResult = A9SoftPhoneUtil.comRegSipInfo(membDefault.getIdcode(), callee, membDefault.getIdcode(), membDefault.getSessionID(), myResult);

		if(regSipInfoResult == null){
			a9talkOutputLog(SoftPhoneLogLevel.w,"regSipInfo result is null");
		}
		return regSipInfoResult;
	}

	
	protected HashMap<String,String> sendServerPrepareAccept(){
		AccountSettingsInfo membDefault = AccountSettingsInfo.getUserDefaults(context);
		HashMap<String,String> stateChangeResult = A9SoftPhoneUtil.comStateChange(waitInfo.getCtiID(), membDefault.getIdcode(), membDefault.getSessionID());
		
		if(stateChangeResult == null){
			a9talkOutputLog(SoftPhoneLogLevel.w,"stateChange result is null");
		}
		return stateChangeResult;
	}
	
	protected HashMap<String,String> sendServerDecline(){
		AccountSettingsInfo membDefault = AccountSettingsInfo.getUserDefaults(context);
		HashMap<String,String> stateChange6Result = A9SoftPhoneUtil.comStateChange6(waitInfo.getCtiID(), membDefault.getIdcode(), membDefault.getSessionID());
		
		if(stateChange6Result == null){
			a9talkOutputLog(SoftPhoneLogLevel.w,"stateChange6 result is null");
		}
		return stateChange6Result;
	}

	private HashMap<String, String> waitingInfo(String callerIdcode) {
		AccountSettingsInfo membDefault = AccountSettingsInfo.getUserDefaults(context);
		HashMap<String,String> waitingInfoResult = A9SoftPhoneUtil.comGetWaitingInfo(callerIdcode, membDefault.getIdcode(), membDefault.getSessionID());
		
		if(waitingInfoResult == null){
			return null;
		}
		return waitingInfoResult;
	}

	private HashMap<String, String> searchTalk(String ccid) {
		AccountSettingsInfo membDefault = AccountSettingsInfo.getUserDefaults(context);
		return A9SoftPhoneUtil.comSearchTalk(ccid, membDefault.getIdcode(), membDefault.getSessionID());

	}

	@Override
	public void outputLog(SoftPhoneLogLevel logLevel,
			String loggedClass, String loggedMethod, int loggedLine,
			String message, Throwable t) {
		// Levels not listed fall back to error logging.
		switch (logLevel) {
		case v:
			LogUtil.v(TAG, message, t);
			break;
		case d:
			LogUtil.d(TAG, message, t);
			break;
		case e:
			LogUtil.e(TAG, message, t);
			break;
		case w:
			LogUtil.w(TAG, message, t);	
			break;
		case i:
			LogUtil.i(TAG, message, t);
			break;
		default:
			LogUtil.e(TAG, message, t);
			break;
		}
	}
	
	private void a9talkOutputLog(SoftPhoneLogLevel logLevel,String message) {
		a9talkOutputLog(logLevel, message, null);
	}
	
	/**
	 * Logs the message together with the calling class, method and line,
	 * taken from the current stack trace.
	 */
	private void a9talkOutputLog(SoftPhoneLogLevel logLevel,String message,Throwable t) {
		String loggedClass = "";
		String loggedMethod = "";
		int loggedLine = 0;
		// The frame at index 5 is counted from the two wrapper overloads below, so adding or
		// removing a wrapper level shifts which caller is recorded.
		StackTraceElement[] stackArray = Thread.currentThread().getStackTrace();
		final int stackIndex = 5;
		if (stackArray != null && stackArray.length > stackIndex) {
			StackTraceElement element = stackArray[stackIndex];
			if (element != null) {
				String className = element.getClassName();
				if (className != null) {
					// With no dot lastIndexOf gives -1, so substring(0) keeps the whole class
					// name.
					int startidx = className.lastIndexOf(".");
					if (startidx < className.length()) {
						loggedClass = className.substring(startidx+1);
						loggedMethod = element.getMethodName();
						loggedLine = element.getLineNumber();
					}
				}
			}
		}
		outputLog(logLevel, loggedClass, loggedMethod, loggedLine, message, t);
	}

}
