/*
 * Implements TalkInfoMonitorStrategy with mostly empty bodies: the lifecycle, livechat and
 * delegate callbacks do nothing, boolean queries answer false, and map and livechat lookups return
 * null. Only the username methods hand a value back, and the class keeps no state.
 */
package jp.garvafen.applabo.sipapptest;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.LiveChatService;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.TalkInfoMonitorStrategy;

public class UserTalkStrategy implements TalkInfoMonitorStrategy {

	public UserTalkStrategy() {
	}

	@Override
	public void outputLog(LogUtil.SoftPhoneLogLevel logLevel, String loggedClass, String loggedMethod, int loggedLine, String message, Throwable t) {
	}

	@Override
	public void startLivechat(String serverAddress, int port, String userID){
	}

	@Override
	public void stopLivechat(){
	}

	@Override
	public boolean restartLivechat(){
		// Callers always get false, so a restart is never reported as done.
		return false;
	}

	@Override
	public void startTalkMonitor() {
	}

	@Override
	public void stopTalkMonitor() {
	}

	@Override
	public boolean decline() {
		return false;
	}

	@Override
	public String username() {
		// The local user name is read from SipService on every call, since this class holds no
		// fields of its own.
		return SipService.sipUsername();
	}

	@Override
	public HashMap<String, String> syncronizeInfoWithServer() {
		return null;
	}

	@Override
	public String incomingUsername(String src) {
		// The source name is returned unchanged, so callers see the raw incoming name.
		return src;
	}

	@Override
	public boolean prepareAccept() {
		return false;
	}

	@Override
	public String prepareInvite(String username) {
		// The target name passes through untouched, while prepareInviteWithLivechat below returns
		// null instead.
		return username;
	}

	@Override
	public String prepareInviteWithLivechat(String username) {
		return null;
	}

	@Override
	public void setA9TalkStrategyDelegate(Object delegate) {
	}

	@Override
	public void setA9LiveChatServiceDelegate(Object delegate) {
	}

	@Override
	public HashMap<String, String> checkIncoming(String transferred) {
		return  null;
	}

	@Override
	public LiveChatService getLiveChatService() {
		return null;
	}
}
