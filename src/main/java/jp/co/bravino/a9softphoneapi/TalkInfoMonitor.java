/*
 * A process-wide access point that forwards talk-monitoring, invite, accept, logging and live-chat
 * requests to a replaceable TalkInfoMonitorStrategy. sharedMonitor creates the single instance on
 * first use, and setStrategy must run before the other forwarding methods, which call the strategy
 * with no null check. outputLog is the exception: it returns false when no strategy is set and
 * true after forwarding.
 */
package jp.co.bravino.a9softphoneapi;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;

public class TalkInfoMonitor {

    private static TalkInfoMonitor monitor;
    private TalkInfoMonitorStrategy strategy;

    private TalkInfoMonitor() {}

    /**
     * Synchronized on the class, so threads calling it for the first time at once still get the
     * same instance.
     */
    public synchronized static TalkInfoMonitor sharedMonitor() {
        if (monitor == null) {
            monitor = new TalkInfoMonitor();
        }
        return monitor;
    }

    /**
     * The instance is shared, so replacing the strategy changes behaviour for every caller of
     * sharedMonitor at once.
     */
    public void setStrategy(TalkInfoMonitorStrategy strategy) {
        this.strategy = strategy;
    }

    public TalkInfoMonitorStrategy strategy() {
        return strategy;
    }

    public HashMap<String, String> checkIncoming(String username) {
        return strategy.checkIncoming(username);
    }

    public boolean prepareAccept() {
        return strategy.prepareAccept();
    }

    public boolean decline() {
        return strategy.decline();
    }

    public String prepareInvite(String remoteName) {
        return strategy.prepareInvite(remoteName);
    }

    public String prepareInviteWithLivechat(String remoteName) {
        return strategy.prepareInviteWithLivechat(remoteName);
    }

    public void startTalkMonitor() {
        strategy.startTalkMonitor();
    }

    public void stopTalkMonitor() {
        strategy.stopTalkMonitor();
    }

    public HashMap<String, String> syncronizeInfoWithServer() {
        return strategy.syncronizeInfoWithServer();
    }

    public String username() {
        return strategy.username();
    }

    public String incomingUsername(String extensionWithDomain) {
        return strategy.incomingUsername(extensionWithDomain);
    }

    public void startLivechat(String livechatAddress, int livechatPort, String displayUsername) {
        strategy.startLivechat(livechatAddress, livechatPort, displayUsername);
    }

    public void stopLivechat() {
        strategy.stopLivechat();
    }

    public boolean restartLivechat() {
        return strategy.restartLivechat();
    }

    /**
     * This class holds no service of its own; the result is whatever the current strategy returns.
     */
    public LiveChatService getLiveChatService() {
        return strategy.getLiveChatService();
    }

    // DLC内で使用されているログのラッパー
    public boolean outputLog(
            LogUtil.SoftPhoneLogLevel logLevel,
            String loggedClass,
            String loggedMethod,
            int loggedLine,
            String message,
            Throwable t) {
        // Logging may come before any strategy is set, so a missing strategy gives false instead
        // of failing.
        if (strategy == null) {
            return false;
        }
        strategy.outputLog(logLevel, loggedClass, loggedMethod, loggedLine, message, t);
        return true;
    }
}
