/*
 * Declares the callback set through which the live chat service reports events to application
 * code. The methods fall into groups: replies to each message method (OK, FAILED, or an incoming
 * request such as a talk call or re-distribution order) and timeouts for register and start.
 * Further groups are state-change notices matching the three state enums, socket errors and the
 * stop of each worker thread, and the arrival of audio or video data. Others cover open and close
 * requests for distribution and live view, a quality change, and raw byte frames to draw. Every
 * method returns void, so an implementation cannot send a result back through the call.
 */
package jp.co.bravino.LiveChatService;

import java.util.HashMap;

/**
 * Every method here is abstract with no default body, so an implementer must supply all of them;
 * LiveChatCallbackDelegateNull is one such implementation that only logs. Arguments carry the
 * payload where there is one: a from string for a talk call, a header map for accept and accept
 * OK, and an int for each re-distribution or re-listen order. The others are a MsgInfo for the
 * open requests, a flag for the quality change and a byte array per draw notice. Adding a method
 * breaks every existing implementer until it is added there too.
 */
public interface LiveChatCallbackDelegate {
        /**
         * レジストレーションOKの呼び出し
         */
        void recvRegistrationOK();

        /**
         * レジストレーションFAILEDの呼び出し
         */
        void recvRegistrationFailed();

        /**
         * レジストレーション無しの呼び出し
         */
        void recvNotRegistration();

        /**
         * Byeの呼び出し
         */
        void recvBye();

        /**
         * Cancelの呼び出し
         */
        void recvCancel();

        /**
         * DistributionStartOKの呼び出し
         */
        void recvDistributionStartOK();

        /**
         * DistributionStartFAILEDの呼び出し
         */
        void recvDistributionStartFailed();

        /**
         * DistributionStopOKの呼び出し
         */
        void recvDistributionStopOK();

        /**
         * DistributionStopFAILEDの呼び出し
         */
        void recvDistributionStopFailed();

        /**
         * ListenStartOKの呼び出し
         */
        void recvListenStartOK();

        /**
         * ListenStartFAILEDの呼び出し
         */
        void recvListenStartFailed();

        /**
         * ListenStopOKの呼び出し
         */
        void recvListenStopOK();

        /**
         * ListenStopFAILEDの呼び出し
         */
        void recvListenStopFailed();

        /**
         * LiveTalkCallの呼び出し
         */
        void recvLiveTalkCall(String from);

        /**
         * LiveTalkCallOKの呼び出し
         */
        void recvLiveTalkCallOK();

        /**
         * LiveTalkCallFAILEDの呼び出し
         */
        void recvLiveTalkCallFailed();

        /**
         * LiveTalkAcceptの呼び出し
         */
        void recvLiveTalkAccept(HashMap<String, String> headers);

        /**
         * LiveTalkAcceptOKの呼び出し
         */
        void recvLiveTalkAcceptOK(HashMap<String, String> headers);

        /**
         * LiveTalkAcceptFAILEDの呼び出し
         */
        void recvLiveTalkAcceptFailed();

        /**
         * Qualifyの呼び出し
         */
        void recvQualify();

        /**
         * ReDistributionの呼び出し
         */
        void recvOrderReDistribution(int values);

        /**
         * ReDistributionOKの呼び出し
         */
        void recvReDistributionOK();

        /**
         * ReDistributionFAILEDの呼び出し
         */
        void recvReDistributionFailed();

        /**
         * ReListenの呼び出し
         */
        void recvOrderReListen(int values);

        /**
         * ReListenOKの呼び出し
         */
        void recvReListenOK();

        /**
         * ReListenFAILEDの呼び出し
         */
        void recvReListenFailed();

        /**
         * その他の呼び出し
         */
        void recvOtherFailed();

        /**
         * MsgMethod ERRORの呼び出し
         */
        void recvMsgMethodError();

        /**
         * レジストレーションのタイムアウトの呼び出し
         */
        void registrationTimeout();

        /**
         * DstrStartのタイムアウトの呼び出し
         */
        void distributionnStartTimeout();

        /**
         * ListenStartのタイムアウトの呼び出し
         */
        void listenStartTimeout();

        /**
         * MsgCallStateの変更の呼び出し
         */
        void msgCallStateChanged();

        /**
         * MsgDstrStateの変更の呼び出し
         */
        void msgDstrStateChanged();

        /**
         * MsgViewStateの変更の呼び出し
         */
        void msgViewStateChanged();

        /**
         * メッセージのエラーの呼び出し
         */
        void msgSocketError();

        /**
         * 映像送信待ちのエラーの呼び出し
         */
        void dstrStartError();

        /**
         * 映像受信待ちのエラーの呼び出し
         */
        void viewStartError();

        /**
         * 通信スレッドの終了の呼び出し
         */
        void msgSocketStopped();

        /**
         * 映像受信スレッドを終了の呼び出し
         */
        void videoRecvSocketStopped();

        /**
         * 音声受信スレッドを終了の呼び出し
         */
        void audioRecvSocketStopped();

        /**
         * 映像送信スレッドを終了の呼び出し
         */
        void videoSendSocketStopped();

        /**
         * 映像データの受信の呼び出し
         */
        void videoDataRecved();

        /**
         * 音声データの受信の呼び出し
         */
        void audioDataRecved();

        /**
         * OpenDistributionの受信の呼び出し
         */
        void recvOpenDistribution(MsgInfo msgInfo);

        /**
         * CloseDistributionの受信の呼び出し
         */
        void recvCloseDistribution();

        /**
         * OpenLiveViewの受信の呼び出し
         */
        void recvOpenLiveView(MsgInfo msgInfo);

        /**
         * CloseLiveViewの受信の呼び出し
         */
        void recvCloseLiveView();

        /**
         * 映像クオリティ変更の受信の呼び出し
         * @param isHighQuality
         */
        void recvChgViewQuality(boolean isHighQuality);

        /**
         * 受信映像描画の通知
         * @param data
         */
        void recvDrawPlayerView(byte[] data);

        /**
         * 送信映像描画の通知
         * @param data
         */
        void recvDrawRecorderView(byte[] data);
}
