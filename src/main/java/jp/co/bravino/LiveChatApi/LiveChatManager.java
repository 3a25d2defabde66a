/*
 * Gives one shared entry point to three live chat controllers: a message controller, a
 * distribution controller and a view controller. initializeImageManager creates all three and must
 * run before any other instance method except finalizeImageManager, since each of those
 * dereferences a field that is null until then. Register, start, stop, talk and re-distribution
 * calls go to the message controller. Camera and video-send calls go to the distribution
 * controller, and live view open and close go to the view controller. finalizeImageManager stops
 * whatever has been created.
 */
package jp.co.bravino.LiveChatApi;

import jp.co.bravino.LiveChatService.LiveDstrCtrler_v2;
import jp.co.bravino.LiveChatService.LiveViewCtrler_v2;
import jp.co.bravino.LiveChatService.MsgCtrler_v2;

public class LiveChatManager {

    /**
     * All three controllers are null until initializeImageManager runs, and they are replaced, not
     * stopped, if it runs again.
     */
    private MsgCtrler_v2 msgCtrler_v2;
    private LiveDstrCtrler_v2 dstrCtrler_v2;
    private LiveViewCtrler_v2 viewCtrler_v2;

    /**
     * Created eagerly, so the null check in sharedImageInstance never fires.
     */
    private static LiveChatManager instance = new LiveChatManager();

    private LiveChatManager(){

    }

    /**
     * Synchronized on the class; returns the same object on every call.
     */
    public static synchronized LiveChatManager sharedImageInstance(){
        if(instance == null)
            instance = new LiveChatManager();

        return instance;
    }

    public void initializeImageManager(String messageServer, int messageServerPort, LiveChatConst.MSG_TYPE type){
        msgCtrler_v2 = new MsgCtrler_v2(messageServer, messageServerPort);
        msgCtrler_v2.setMsgType(type);

        dstrCtrler_v2 = new LiveDstrCtrler_v2();
        viewCtrler_v2 = new LiveViewCtrler_v2();
    }

    /**
     * Each controller is checked for null, so this may run before initialization; the message side
     * is stopped first, then sending, then receiving.
     */
    public void finalizeImageManager(){
        // 通信スレッドの終了処理を行う。
        if(msgCtrler_v2 != null)
            msgCtrler_v2.stop();

        if(dstrCtrler_v2 != null)
            dstrCtrler_v2.sendStop();

        if(viewCtrler_v2 != null)
            viewCtrler_v2.recvStop();
    }


    /**
     * prepare must run before sendStart, because sendStart uses the username and the video
     * recorder set by prepare.
     */
    public void openImageDistribution(String username, String host, int port, int videoCodecType){
        dstrCtrler_v2.prepare(username, videoCodecType);
        dstrCtrler_v2.sendStart(host, port);
    }

    public void closeImageDistribution(){
        dstrCtrler_v2.sendStop();
    }

    /**
     * Applies to the distribution controller only; the view side is untouched.
     */
    public void setImageVideoRecorderPictureLevel(int pictureLevel){
        dstrCtrler_v2.setVideoRecorderPictureLevel(pictureLevel);
    }

    /**
     * Same ordering as distribution: prepare with the peer's name before recvStart.
     */
    public void openImageLiveView(String username, String to, String host, int port, int videoCodecType){
        viewCtrler_v2.prepare(username, to, videoCodecType);
        viewCtrler_v2.recvStart(host, port);
    }

    public void closeImageLiveView(){
        viewCtrler_v2.recvStop();
    }

    public void setImageUsername(String username){
        msgCtrler_v2.setUserName(username);
    }

    public void setImagePass(String pass){
        msgCtrler_v2.setPass(pass);
    }

    public LiveChatConst.MSG_CALL_STATE getImageMsgCallState(){
        return msgCtrler_v2.getMsgState();
    }

    public LiveChatConst.MSG_DSTR_STATE getImageMsgDstrState(){
        return msgCtrler_v2.getDstrState();
    }

    public LiveChatConst.MSG_VIEW_STATE getImageMsgViwState(){
        return msgCtrler_v2.getViewState();
    }

    /**
     * Same value as getImageDstrQuality; both read the distribution codec type from the message
     * controller.
     */
    public int getImageDstrQualify(){
        return msgCtrler_v2.getVideoCodecTypeDstr();
    }

    public int getImageViewQualify(){
        return msgCtrler_v2.getVideoCodecTypeView();
    }

    public void liveImageRegister(String username){
        try {
            // Blocks the calling thread for one second before registering; if interrupted, the
            // stack trace is printed and registration still goes ahead.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        msgCtrler_v2.msgRegister(username);
    }

    public void liveImageDstrStart(int codectype){
        msgCtrler_v2.msgDistributionStart(codectype);
    }

    public void liveImageDstrStop(){
        msgCtrler_v2.msgDistributionStop();
    }

    /**
     * Listen start and stop both name the peer, unlike distribution start, which takes a codec
     * type.
     */
    public void liveImageViewStart(String username){
        msgCtrler_v2.msgListenStart(username);
    }

    public void liveImageViewStop(String username){
        msgCtrler_v2.msgListenStop(username);
    }

    public void liveImageTalkCall(String to, int videoCodecType, String id){
        msgCtrler_v2.msgLivetalkCall(to, videoCodecType, id);
    }

    public void liveImageTalkCancel(String to, String id){
        msgCtrler_v2.msgCancel(to, id);
    }

    /**
     * Sends the same bye message as liveImageTalkDecline.
     */
    public void liveImageTalkStop(String to, String id){
        msgCtrler_v2.msgBye(to, id);
    }

    public void liveImageTalkAccept(String to, String id){
        msgCtrler_v2.msgLivetalkAccept(to, id);
    }

    /**
     * Declining reuses the bye message.
     */
    public void liveImageTalkDecline(String to, String id){
        msgCtrler_v2.msgBye(to, id);
    }

    public void liveImageReDistribution(int codectype){
        msgCtrler_v2.msgReDistribution(codectype);
    }

    public void liveImageReListen(int codectype){
        msgCtrler_v2.msgReListen(codectype);
    }

    public int getImageDstrQuality(){
        return msgCtrler_v2.getVideoCodecTypeDstr();
    }

    public int getImageViewQuality(){
        return msgCtrler_v2.getVideoCodecTypeView();
    }

    /**
     * These camera and send controls all act on the distribution controller, so
     * initializeImageManager must have run first.
     */
    public void pauseImageVideoSend() { dstrCtrler_v2.pauseVideoSend(); }

    public void restartVideoSend() { dstrCtrler_v2.restartVideoSend(); }

    public void changeCameraPosition(boolean isFront) { dstrCtrler_v2.changeCameraPosition(isFront); }

    public void changeCameraOrientation(int orientation) { dstrCtrler_v2.changeCameraOrientation(orientation); }

    public void forceToReopenCamera() { dstrCtrler_v2.forceToReopenCamera(); }
}
