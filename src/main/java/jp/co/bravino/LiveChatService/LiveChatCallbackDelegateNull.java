/*
 * Fills every callback of LiveChatCallbackDelegate with the same body: one info log line and
 * nothing else. Arguments such as header maps, MsgInfo objects, ints and byte arrays are accepted
 * and ignored, so an instance can be held where a delegate is required without a null check before
 * each call.
 */
package jp.co.bravino.LiveChatService;

import java.util.HashMap;

import jp.co.bravino.Util.LogUtil;

/**
 * Holds no state, so one instance can serve any number of callers.
 */
public class LiveChatCallbackDelegateNull implements LiveChatCallbackDelegate {

    /**
     * The tag and message are fixed, so the log never says which callback fired or with what data.
     */
    private void log(){
        LogUtil.i("LiveChatCallbackDelegate", "LiveChatCallbackDelegate is null");
    }

    @Override
    public void recvRegistrationOK() {log();}

    @Override
    public void recvRegistrationFailed() {log();}

    @Override
    public void recvNotRegistration() {log();}

    @Override
    public void recvBye() {log();}

    @Override
    public void recvCancel() {log();}

    @Override
    public void recvDistributionStartOK() {log();}

    @Override
    public void recvDistributionStartFailed() {log();}

    @Override
    public void recvDistributionStopOK() {log();}

    @Override
    public void recvDistributionStopFailed() {log();}

    @Override
    public void recvListenStartOK() {log();}

    @Override
    public void recvListenStartFailed() {log();}

    @Override
    public void recvListenStopOK() {log();}

    @Override
    public void recvListenStopFailed() {log();}

    @Override
    public void recvLiveTalkCall(String from) {log();}

    @Override
    public void recvLiveTalkCallOK() {log();}

    @Override
    public void recvLiveTalkCallFailed() {log();}

    /**
     * The header map is neither read nor kept.
     */
    @Override
    public void recvLiveTalkAccept(HashMap<String, String> headers) {log();}

    @Override
    public void recvLiveTalkAcceptOK(HashMap<String, String> headers) {log();}

    @Override
    public void recvLiveTalkAcceptFailed() {log();}

    @Override
    public void recvQualify() {log();}

    @Override
    public void recvOrderReDistribution(int values) {log();}

    @Override
    public void recvReDistributionOK() {log();}

    @Override
    public void recvReDistributionFailed() {log();}

    @Override
    public void recvOrderReListen(int values) {log();}

    @Override
    public void recvReListenOK() {log();}

    @Override
    public void recvReListenFailed() {log();}

    @Override
    public void recvOtherFailed() {log();}

    @Override
    public void recvMsgMethodError() {log();}

    /**
     * Timeouts are logged the same way as successes, so nothing here tells them apart.
     */
    @Override
    public void registrationTimeout() {log();}

    @Override
    public void distributionnStartTimeout() {log();}

    @Override
    public void listenStartTimeout() {log();}

    @Override
    public void msgCallStateChanged() {log();}

    @Override
    public void msgDstrStateChanged() {log();}

    @Override
    public void msgViewStateChanged() {log();}

    /**
     * Socket errors and thread stops are not acted on either; nothing is closed or retried here.
     */
    @Override
    public void msgSocketError() {log();}

    @Override
    public void dstrStartError() {log();}

    @Override
    public void viewStartError() {log();}

    @Override
    public void msgSocketStopped() {log();}

    @Override
    public void videoRecvSocketStopped() {log();}

    @Override
    public void audioRecvSocketStopped() {log();}

    @Override
    public void videoSendSocketStopped() {log();}

    @Override
    public void videoDataRecved() {log();}

    @Override
    public void audioDataRecved() {log();}

    @Override
    public void recvOpenDistribution(MsgInfo msgInfo) {log();}

    @Override
    public void recvCloseDistribution() {log();}

    @Override
    public void recvOpenLiveView(MsgInfo msgInfo) {log();}

    @Override
    public void recvCloseLiveView() {log();}

    /**
     * The flag is ignored; only the fixed log line is written.
     */
    @Override
    public void recvChgViewQuality(boolean isHighQuality) {log();}

    /**
     * Each draw notice writes the same log line, one per call, and the frame bytes are ignored.
     */
    @Override
    public void recvDrawPlayerView(byte[] data) {log();}

    @Override
    public void recvDrawRecorderView(byte[] data) {log();}
}
