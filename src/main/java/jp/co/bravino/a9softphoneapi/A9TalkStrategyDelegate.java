package jp.co.bravino.a9softphoneapi;

import java.util.HashMap;

/**
 * 送話・通話ストラテジー毎に通話状態変更のイベントを実装します
 *
 */
public interface A9TalkStrategyDelegate {
    /**
     * 客1名が新しく入り通話を開始したことを通知します
     *
     * @param talkInfo 新しく入った客情報
     */
    void talkStartInfo(HashMap<String, String> talkInfo);

    /**
     * 通話を終了したことを通知します
     *
     * @param endInfo 通話が終了したことを通知
     */
    void talkEndInfo(HashMap<String, String> endInfo);

}
