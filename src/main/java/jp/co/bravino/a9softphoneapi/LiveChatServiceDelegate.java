/*
 * Callbacks through which LiveChatService reports a session: start errors and end reasons as its
 * integer codes, raw frames for sent and received video, a successful restart, and each quality
 * change.
 */
package jp.co.bravino.a9softphoneapi;

public interface LiveChatServiceDelegate {

	/**
	 * LIVECHATの開始エラー
	 * @param errCode エラーコード
	 */
	public void liveChatServiceDidReceiveStartError(int errCode);

	/**
	 * LIVECHATの終了
	 * @param endCode 終了コード
	 */
	public void liveChatServiceDidReceiveEnd(int endCode);

	/**
	 * LIVECHATのdstrのbitmapを受け取る
	 */
	public void liveChatServiceDidReceiveDstrData(byte[] frameData);

	/**
	 * LIVECHATのviewのbitmapを受け取る
	 */
	public void liveChatServiceDidReceiveViewData(byte[] frameData);

	/**
	 * 再接続した時に呼ばれる
	 */
	public void liveChatServiceDidSuccessRestart();

	/**
	 * Dstrの画質を変更した時に呼ばれる
	 */
	public void liveChatServiceDidChangeDstrQuality();

	/**
	 * Viewの画質を変更した時に呼ばれる
	 */
	public void liveChatServiceDidChangeViewQuality();


}
