/*
 * Relays events from the live chat service to one replaceable listener. Code in this package calls
 * the static on* methods as events arrive. Each method writes an info log under TAG_NAME and then,
 * for most events, calls the matching method on the delegate field. Several call, accept, bye and
 * cancel events stop after the log. The delegate is static state shared by every caller, so
 * setDelegate and unsetDelegate switch the receiver for all events at once, and unsetDelegate
 * restores the single default object created with the class.
 */
package jp.co.bravino.LiveChatService;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;

/**
 * LiveChatからの通知を外部へ伝えるためのCallbackクラス
 */
public class LiveChatCallback_v2 {
	/**************************************************
	 * 定数定義
	 **************************************************/
	private static final String	TAG_NAME	= "LiveChatCallback_v2";
	
	/**************************************************
	 * デリゲート管理
	 **************************************************/
	
	// 各イベントをハンドルするCallbackオブジェクト
	static private LiveChatCallbackDelegate nullDelegate = new LiveChatCallbackDelegateNull();
	/**
	 * Starts at the default object, so events that arrive before setDelegate is called still have
	 * a receiver instead of a null reference.
	 */
	static private LiveChatCallbackDelegate delegate = nullDelegate;
	/**
	 * Stores the argument as given, with no null check; a null here would make each forwarding
	 * method below throw NullPointerException, so unsetDelegate is the way back to the default.
	 */
	static public  void setDelegate(LiveChatCallbackDelegate delegate) { 
		
		LiveChatCallback_v2.delegate = delegate; 
	}
	/**
	 * Points back to the shared default instance without creating anything, so repeated calls
	 * leave the same state.
	 */
	static public  void unsetDelegate() { 
		
		delegate = nullDelegate; 
	}
	
	/**************************************************
	 * 各イベントのコールバック
	 **************************************************/

	// 登録完了
	protected static void onRecvRegistrationOK() {
		
		LogUtil.i(TAG_NAME, "onRegistrationDone");
		// Logs first and then forwards, so the log line is written even when the delegate is still
		// the default object.
		delegate.recvRegistrationOK();	// delegateへ
	}
	
	// 登録失敗
	protected static void onRecvRegistrationFailed() {
		
		LogUtil.i(TAG_NAME, "onRecvRegistrationFailed");	
		delegate.recvRegistrationFailed();	// delegateへ
	}
	
	// 未登録を受信時
	protected static void onRecvNotRegistration() {
		
		LogUtil.i(TAG_NAME, "onRecvNotRegistration");		
		delegate.recvNotRegistration();	// delegateへ
	}
	
	// 接続要求受信
	protected static void onRecvCall(String callerUsrname) {
		
		// Logs only: callerUsrname is neither logged nor passed on, and the delegate hears nothing
		// of this event.
		LogUtil.i(TAG_NAME, "onRecvCall");
	}
	
	// 接続要求送信OK
	protected static void onRecvCallOK() {
		
		// Like the other call and accept results below, this is logged only and not forwarded.
		LogUtil.i(TAG_NAME, "onRecvCallOK");
	}
	
	// 接続要求送信失敗
	protected static void onRecvCallFailed() {
		
		LogUtil.i(TAG_NAME, "onRecvCallFailed");
	}

	// 接続応答受信
	protected static void onRecvAccept(String receiverUsername) {
		
		// receiverUsername is dropped here; only the event name reaches the log.
		LogUtil.i(TAG_NAME, "onRecvAccept");
	}
	
	// 接続応答送信OK
	protected static void onRecvAcceptOK() {
		
		LogUtil.i(TAG_NAME, "onRecvAcceptOK");
	}
	
	// 接続応答送信失敗
	protected static void onRecvAcceptFailed() {
		
		LogUtil.i(TAG_NAME, "onRecvAcceptFailed");
	}
	
	// 通話終了要求受信
	protected static void onRecvBye() {
		
		LogUtil.i(TAG_NAME, "onRecvBye");
		// Of the three bye events, only the received request reaches the delegate; the send OK and
		// failure results below are logged only.
		delegate.recvBye();	// delegateへ
	}
	
	// 通話終了要求送信OK
	protected static void onRecvByeOK() {
		
		LogUtil.i(TAG_NAME, "onRecvByeOK");
	}
	
	// 通話終了要求送信失敗
	protected static void onRecvByeFailed() {
		
		LogUtil.i(TAG_NAME, "onRecvByeFailed");
	}
	
	// 接続キャンセル要求受信
	protected static void onRecvCancel() {
		
		LogUtil.i(TAG_NAME, "onRecvCancel");
		// As with bye, only the received cancel request is forwarded; the send results below only
		// log.
		delegate.recvCancel();	// delegateへ
	}
	
	// 接続キャンセル送信OK
	protected static void onRecvCancelOK() {
		
		LogUtil.i(TAG_NAME, "onRecvCancelOK");
	}
	
	// 接続キャンセル送信失敗
	protected static void onRecvCancelFailed() {
		
		LogUtil.i(TAG_NAME, "onRecvCancelFailed");
	}
	
	// 配信開始応答受信OK
	protected static void onRecvDistributionStartOK() {
		
		LogUtil.i(TAG_NAME, "onRecvDistributionStartOK");
		// Each distribution and listen start or stop result maps one to one onto a delegate method
		// with the same meaning.
		delegate.recvDistributionStartOK();	// delegateへ
	}
	
	// 配信開始応答受信失敗
	protected static void onRecvDistributionStartFailed() {
		
		LogUtil.i(TAG_NAME, "onRecvDistributionStartFailed");		
		delegate.recvDistributionStartFailed();	// delegateへ
	}
	
	// 配信停止応答受信OK
	protected static void onRecvDistributionStopOK() {
		
		LogUtil.i(TAG_NAME, "onRecvDistributionStopOK");	
		delegate.recvDistributionStopOK();	// delegateへ
	}
	
	// 配信停止応答受信失敗
	protected static void onRecvDistributionStopFailed() {
		
		LogUtil.i(TAG_NAME, "onRecvDistributionStopFailed");		
		delegate.recvDistributionStopFailed();	// delegateへ
	}
	
	// 視聴開始応答受信OK
	protected static void onRecvListenStartOK () {
		
		LogUtil.i(TAG_NAME, "onRecvListenStartOK");	
		delegate.recvListenStartOK();	// delegateへ
	}
	
	// 視聴開始応答受信失敗
	protected static void onRecvListenStartFailed() {
		
		LogUtil.i(TAG_NAME, "onRecvListenStartFailed");	
		delegate.recvListenStartFailed();	// delegateへ
	}
	
	// 視聴停止応答受信OK
	protected static void onRecvListenStopOK() {
		
		LogUtil.i(TAG_NAME, "onRecvListenStopOK");		
		delegate.recvListenStopOK();	// delegateへ
	}
	
	// 視聴停止応答受信失敗
	protected static void onRecvListenStopFailed() {
		
		LogUtil.i(TAG_NAME, "onRecvListenStopFailed");	
		delegate.recvListenStopFailed();	// delegateへ
	}
	
	// LiveTalk接続要求受信
	protected static void onRecvLivetalkCall(String receiverUsername) {
		
		LogUtil.i(TAG_NAME, "onRecvLivetalkCall");	
		// Unlike onRecvCall, the LiveTalk request passes the user name on to the delegate.
		delegate.recvLiveTalkCall(receiverUsername);	// delegateへ
	}
	
	// LiveTalk接続要求送信OK
	protected static void onRecvLivetalkCallOK() {
		
		LogUtil.i(TAG_NAME, "onRecvLivetalkCallOK");	
		delegate.recvLiveTalkCallOK();	// delegateへ
	}
	
	// LiveTalk接続要求送信失敗
	protected static void onRecvLivetalkCallFailed() {
		
		LogUtil.i(TAG_NAME, "onRecvLivetalkCallFailed");	
		delegate.recvLiveTalkCallFailed();	// delegateへ
	}
	
	// LiveTalk接続応答受信
	protected static void onRecvLivetalkAccept(HashMap<String, String> liveTalkInfo) {
		
		LogUtil.i(TAG_NAME, "onRecvLivetalkAccept");		
		// The map is handed over as the same object, so any change the delegate makes to it is
		// seen by whoever built it.
		delegate.recvLiveTalkAccept(liveTalkInfo);	// delegateへ
	}
	
	// LiveTalk接続応答送信OK
	protected static void onRecvLivetalkAcceptOK(HashMap<String, String> liveTalkInfo) {
		
		LogUtil.i(TAG_NAME, "onRecvLivetalkAcceptOK");	
		delegate.recvLiveTalkAcceptOK(liveTalkInfo);	// delegateへ
	}
	
	// LiveTalk接続応答送信失敗
	protected static void onRecvLivetalkAcceptFailed() {
		
		LogUtil.i(TAG_NAME, "onRecvLivetalkAcceptFailed");
		delegate.recvLiveTalkAcceptFailed();	// delegateへ
	}
	
	// 再抽選応答受信
	protected static void onRecvQualify() {
		
		// Writes no log line before forwarding, unlike the other protected handlers.
		delegate.recvQualify();	// delegateへ
	}
	
	// 再配信順番指定受信
	protected static void onRecvOrderReDistribution(int multicastIpAddress, int order) {

		// multicastIpAddress is dropped here; only the order number is logged and forwarded.
		LogUtil.i(TAG_NAME, "onRecvOrderReDistribution:" + order);
		delegate.recvOrderReDistribution(order);	// delegateへ
	}
	
	// 再配信OK受信
	protected static void onRecvReDistributionOK() {
		
		LogUtil.i(TAG_NAME, "onRecvReDistributionOK");
		delegate.recvReDistributionOK();	// delegateへ
	}
	
	// 再配信NG受信
	protected static void onRecvReDistributionFailed() {
		
		LogUtil.i(TAG_NAME, "onRecvReDistributionFailed");
		delegate.recvReDistributionFailed();	// delegateへ

	}
	
	// 再視聴順番指定受信
	protected static void onRecvOrderReListen(int multicastIpAddress, int order) {

		// As with redistribution, only the order number reaches the delegate.
		LogUtil.i(TAG_NAME, "onRecvOrderReListen:" + order);
		delegate.recvOrderReListen(order);	// delegateへ
	}
	
	// 再視聴OK受信
	protected static void onRecvReListenOK() {
		
		LogUtil.i(TAG_NAME, "onRecvReListenOK");
		delegate.recvReListenOK();	// delegateへ
	}
	
	// 再視聴NG受信
	protected static void onRecvReListenFailed() {
		
		LogUtil.i(TAG_NAME, "onRecvReListenFailed");
		delegate.recvReListenFailed();	// delegateへ
	}
	
	// その他エラー
	protected static void onRecvOtherFailed() {
		
		LogUtil.i(TAG_NAME, "onRecvOtherFailed");
		delegate.recvOtherFailed();	// delegateへ
	}
	
	// 想定外のメソッドタイプ
	protected static void onRecvOtherMethodType() {
		
		LogUtil.i(TAG_NAME, "onRecvOtherMethodType");
		// A message method type the service does not expect is reported through
		// recvMsgMethodError.
		delegate.recvMsgMethodError();	// delegateへ
	}
	
	// レジストレーションタイムアウト
	protected static void onRegistrationTimeout() {

		LogUtil.i(TAG_NAME, "onRegistrationTimeout");
		delegate.registrationTimeout();	// delegateへ
	}
	
	// 配信開始タイムアウト
	protected static void onDistributionStartTimeout() {

		LogUtil.i(TAG_NAME, "onDistributionStartTimeout");
		delegate.distributionnStartTimeout();	// delegateへ		
	}
	
	// 視聴開始タイムアウト
	protected static void onListenStartTimeout() {

		LogUtil.i(TAG_NAME, "onListenStartTimeout");
		delegate.listenStartTimeout();	// delegateへ
	}
	
	// メッセージソケットエラー
	protected static void onMsgSocketError() {

		LogUtil.i(TAG_NAME, "onMsgSocketError");
		delegate.msgSocketError();	// delegateへ		
	}
	
	/**
	 * The call, distribution and view state change events carry no details of the new state to the
	 * delegate.
	 */
	protected static void onMsgCallStateChanged() {

		LogUtil.i(TAG_NAME, "onMsgCallStateChanged");
		delegate.msgCallStateChanged();	// delegateへ		
	}
	
	protected static void onDstrStateChanged() {

		LogUtil.i(TAG_NAME, "onDstrStateChanged");
		delegate.msgDstrStateChanged();	// delegateへ		
	}
	
	protected static void onViewStateChanged() {

		LogUtil.i(TAG_NAME, "onViewStateChanged");
		delegate.msgViewStateChanged();	// delegateへ		
	}
	
	// 配信開始エラー
	protected static void onDstrStartError() {

		LogUtil.i(TAG_NAME, "onDstrStartError");
		// LiveDstrCtrler_v2 calls this when starting distribution fails: the recorder is missing
		// or does not start, the video socket cannot connect, or the login header cannot be sent.
		delegate.dstrStartError();	// delegateへ	
	}
	
	// 視聴開始エラー
	protected static void onListenStartError() {

		LogUtil.i(TAG_NAME, "onListenStartError");
		delegate.viewStartError();	// delegateへ	
	}
	
	// メッセージソケット停止
	protected static void onStoppedMsgSocket() {

		LogUtil.i(TAG_NAME, "onStoppedMsgSocket");
		delegate.msgSocketStopped();	// delegateへ
	}
	
	// ビデオ受信ソケット停止
	protected static void onStoppedVideoRecvSocket() {

		LogUtil.i(TAG_NAME, "onStoppedVideoRecvSocket");
		delegate.videoRecvSocketStopped();	// delegateへ
	}
	
	// オーディオ受信ソケット停止
	protected static void onStoppedAudioRecvSocket() {

		LogUtil.i(TAG_NAME, "onStoppedAudioRecvSocket");
		delegate.audioRecvSocketStopped();	// delegateへ
	}
	
	// ビデオ送信ソケット停止
	protected static void onStoppedVideoSendSocket() {

		LogUtil.i(TAG_NAME, "onStoppedVideoSendSocket");
		// LiveDstrCtrler_v2 calls this when its video socket delivers a zero-length buffer.
		delegate.videoSendSocketStopped();	// delegateへ
	}
	
	// ビデオのデータを受信
	protected static void onRecvVideoData() {

		LogUtil.i(TAG_NAME, "onRecvVideoData");
		delegate.videoDataRecved();	// delegateへ
	}
	
	// オーディオのデータを受信
	protected static void onRecvAudioData() {

		LogUtil.i(TAG_NAME, "onRecvAudioData");
		delegate.audioDataRecved();	// delegateへ
	}
	
	// 配信開始を受信（メッセージサーバより）
	protected static void onStartDistribution(MsgInfo info) {

		LogUtil.i(TAG_NAME, "onStartDistribution");
		// The MsgInfo object is passed to the delegate as the same reference, without inspection.
		delegate.recvOpenDistribution(info);	// delegateへ
	}
	
	// 配信終了を受信（メッセージサーバより）
	protected static void onStopDistribution() {

		LogUtil.i(TAG_NAME, "onStopDistribution");
		delegate.recvCloseDistribution();	// delegateへ
	}
	
	// ライブビュー開始を受信（メッセージサーバより）
	protected static void onStartLiveView(MsgInfo info) {

		LogUtil.i(TAG_NAME, "onStartLiveView");
		delegate.recvOpenLiveView(info);	// delegateへ
	}
	
	// ライブビュー停止を受信（メッセージサーバより）
	protected static void onStopLiveView() {

		LogUtil.i(TAG_NAME, "onStopLiveView");
		delegate.recvCloseLiveView();	// delegateへ
	}
	
	// 画質変更を受信（メッセージサーバより）
	protected static void onChgViewQuality(boolean isHighQuality) {

		LogUtil.i(TAG_NAME, "onChgViewQuality");
		// isHighQuality is forwarded unchanged; this class does not act on the value itself.
		delegate.recvChgViewQuality(isHighQuality);	// delegateへ
	}
	
	// プレイヤービューでの、ビットマップです。
	public static void onDrawPlayerView(byte[] byteBuffer) {
		
		// Public, unlike the other handlers, so code outside the package can push frames; nothing
		// is logged per frame, and the delegate receives the same array the caller passed.
		delegate.recvDrawPlayerView(byteBuffer);	// delegateへ
	}
	
	// レコーダビューでの、ビットマップです。
	public static void onDrawRecorderView(byte[] byteBuffer) {
		
		// Same pattern as onDrawPlayerView, but for the recorder side: no log line, and the buffer
		// is passed by reference.
		delegate.recvDrawRecorderView(byteBuffer);	// delegateへ
	}
}
