/*
 * A logging-only LiveChatServiceDelegate that LiveChatService installs in stopService, so
 * callbacks arriving after a stop go here instead of the caller. Each method writes the same info
 * line and ignores its arguments, including frame data.
 */
package jp.co.bravino.a9softphoneapi;

import jp.co.bravino.Util.LogUtil;

public class LiveChatServiceDelegateNull implements LiveChatServiceDelegate{
    private void log() {
        LogUtil.i("LiveChatServiceDelegate", "delegate is null");
    }

    @Override
    public void liveChatServiceDidReceiveStartError(int errCode) {
        log();
    }

    @Override
    public void liveChatServiceDidReceiveEnd(int endCode) {
        log();
    }

    @Override
    public void liveChatServiceDidReceiveDstrData(byte[] frameData) {
        log();
    }

    @Override
    public void liveChatServiceDidReceiveViewData(byte[] frameData) {
        log();
    }

    @Override
    public void liveChatServiceDidSuccessRestart() {
        log();
    }

    @Override
    public void liveChatServiceDidChangeDstrQuality() {
        log();
    }

    @Override
    public void liveChatServiceDidChangeViewQuality() {
        log();
    }
}
