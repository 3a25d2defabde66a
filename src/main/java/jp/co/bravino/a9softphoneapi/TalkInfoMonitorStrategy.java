/*
 * Contract that AppDelegate fills with a UserTalkStrategy through TalkInfoMonitor.setStrategy, so
 * the monitor reaches the app only through these calls; as an interface with no default methods,
 * every member here is implemented by that class.
 */
package jp.co.bravino.a9softphoneapi;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;

public interface TalkInfoMonitorStrategy {
    /**
     * Log output is routed through the strategy, so the implementing app decides where entries end
     * up.
     */
    public void outputLog(
            LogUtil.SoftPhoneLogLevel logLevel,
            String loggedClass,
            String loggedMethod,
            int loggedLine,
            String message,
            Throwable t);
    public void startTalkMonitor();
    public void stopTalkMonitor();
    /**
     * Returns a String-to-String map whose keys are set by the implementation, not by this
     * contract.
     */
    public HashMap<String,String> syncronizeInfoWithServer();
    public String username();
    /**
     * Strategy返答用の着信中のusername取得
     * @param extensionWithDomain SIPサーバーから取得したexten
     * @return strategyでの表示用username
     */
    public String incomingUsername(String extensionWithDomain);
    public HashMap<String,String>checkIncoming(String username);
    /**
     * The delegate is typed as Object, so the compiler checks nothing here and the implementation
     * must test or cast its type.
     */
    public void setA9TalkStrategyDelegate(Object delegate);
    public String prepareInvite(String remoteName);
    public String prepareInviteWithLivechat(String remoteName);
    /**
     * prepareAccept, restartLivechat and decline report their outcome to the caller only as a
     * boolean.
     */
    public boolean prepareAccept();
    public boolean restartLivechat();

    /**
     * LiveChatServiceを取得する。<br/>
     * Strategy側の画面でA9LiveChatServiceへアクセスのためのアクセサ<br/>
     * @return LiveChatService　A9LiveChatServiceオブジェクト
     */
    public LiveChatService getLiveChatService();

    /**
     * A9LiveChatServiceDelegateオブジェクトを設定する。<br/>
     *　LiveChatServiceからの入力通知コールバックを受け取るためデリゲート設定<br/>
     * @param delegate　A9LiveChatServiceDelegateオブジェクトの実装
     */
    public void setA9LiveChatServiceDelegate(Object delegate);

    /**
     * Livechat Thread接続の開始をさせる関数。<br/>
     *　Livechat Threadがすでにある場合は削除して新たにThreadを生成し、起動させる。<br/>
     * @param serv_addr LivechatサーバーアドレスでIPかDNSのホスト名
     * @param serv_port Livechatサーバー接続ポート
     * @param displayUsername LivechatサーバーにHTTMPSリクエストするときのBASIC認証のユーザ名
     *                        線番05として扱われるので実線番などを指定する。
     */
    public void startLivechat(String serv_addr, int serv_port, String displayUsername);
    /**
     * Livechat Threadを終了させる関数。<br/>
     *　Livechat Threadの終了を指示する。<br/>
     *
     */
    public void stopLivechat();

    public boolean decline();
 }
