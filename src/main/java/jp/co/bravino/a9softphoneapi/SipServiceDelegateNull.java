/*
 * Implements every SipServiceDelegate event as the same info-level log line, ignoring arguments
 * such as the caller ID or call state. Code holding it can therefore fire any event without
 * checking for null and with no other effect.
 */
package jp.co.bravino.a9softphoneapi;

import jp.co.bravino.Util.LogUtil;

/**
 * SipServiceDelegateがnullのときに使うプレースホルダー
 * new SipService(id)にnullさせないためにnullのときはこのクラスを渡す仕組みにした
 */
public class SipServiceDelegateNull implements SipServiceDelegate {

    // ログ表示の機能を統一しておく
    private void log() {
        // All twelve overrides go through this one method, so changing the tag or message here
        // changes the output for every event.
        LogUtil.i("SipServiceDelegate", "SipServiceDelegate is null");
    }

    @Override
    public void closeIncomingCallSheet() {
        log();
    }


    @Override
    public void showIncomingCallSheet(String notificationData) {
        log();
    }


    @Override
    public void callStateChanged(String status) {
        log();
    }


    @Override
    public void audioCallEstablished() {
        log();
    }


    @Override
    public void connectionFailed() {
        log();
    }


    @Override
    public void registrationDone() {
        log();
    }


    @Override
    public void registrationFailed() {
        log();
    }

    @Override
    public void registrationTimeout() {
        log();
    }

    @Override
    public void inviteStartFailed() {
        log();
    }


    @Override
    public void headphoneConncected() {
        log();
    }


    @Override
    public void headphoneDisconnected() {
        log();
    }


    @Override
    public void didDisconnect() {
        log();
    }

}
