/*
 * Runs a text-based signalling client over a TCP connection and turns its messages into callbacks
 * on LiveChatCallback_v2. The constructor starts a thread that connects and then polls the
 * socket's receive queue every 100 ms. Each chunk is split into messages on a triple CRLF, and
 * each message's first line names its method. The fields From, To, m=video, a=video and t= are
 * read from the rest of the message. Received messages and the public msg* requests both check and
 * advance three state fields: call state, distribution state and view state. Several requests
 * start a helper thread that waits three seconds and treats an unchanged state as a timeout.
 */
package jp.co.bravino.LiveChatService;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import jp.co.bravino.LiveChatApi.LiveChatConst;
import jp.co.bravino.SocketCtrler.TcpSocketCtrler;
import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.Util.NetworkUtil;

/**
 * start is private and called only from the constructor, so each instance drives one connection;
 * after stop() ends the receive loop, nothing in this class reconnects it.
 */
public class MsgCtrler_v2 {
    private static final String TAG_NAME = "MsgCtrler_v2";
    /**
     * Passed with MAX_READ_LEN to the TcpSocketCtrler constructor in start; what these limits
     * govern is defined by that class.
     */
    private static final int MAX_QUEUE_LEN = 10;
    private static final int MAX_READ_LEN = 10240;
    
    /**
     * Milliseconds the receive loop sleeps when the queue is empty, and again after each processed
     * chunk, so a chunk costs at least 100 ms before the next is read.
     */
    private static final int SLEEP_TIME_WAIT_RECV_MSG = 100;
    /**
     * Three seconds: the registration, distribution-start and listen-start timeout threads wait
     * this long, and msgLivetalkCall waits this long before it checks whether distribution began.
     */
    private static final int SLEEP_TIME_WAIT_SERV_RESPONSE = 3 * 1000;
    /**
     * CRLF line separator. Outgoing messages end with three in a row, and getMessageList splits
     * received chunks on that same triple sequence, so both sides must keep the same terminator.
     */
    private static final String MSG_REGAX = "\r\n";
    /**
     * The From and To prefixes are used both to build headers in sendMsg and to find values in
     * received messages; the trailing space is part of the text that is matched and stripped.
     */
    private static final String MSG_FROM = "From: ";
    private static final String MSG_TO = "To: ";
    /**
     * Authorization, Call-ID, Context, NetworkST and Device are only written by sendMsg and are
     * never parsed from received messages.
     */
    private static final String MSG_AUTHORIZATION = "Authorization: ";
    private static final String MSG_CALL_ID = "Call-ID: ";
    private static final String MSG_CONTEXT = "Context: ";
    private static final String MSG_NETWORK_STATUS = "NetworkST: ";
    private static final String MSG_DEVICE = "Device: ";
    /**
     * The trailing space matters: the parsers match "m=video " and "a=video " including it, and
     * then strip it before reading the number.
     */
    private static final String MSG_VIDEO = "video ";
    private static final String MSG_M  = "m=";
    private static final String MSG_A  = "a=";
    private static final String MSG_A_VIDEO = MSG_A + MSG_VIDEO;
    private static final String MSG_M_VIDEO = MSG_M + MSG_VIDEO;
    /**
     * Marks the line holding the two space-separated numbers read by getMsgLimitSec and
     * getMsgMaxTalk.
     */
    private static final String MSG_T  = "t=";
    
    /**
     * Sampled once on the receive thread just after connecting and sent only by msgRegister as "1"
     * or "0"; it stays false if registration is sent before that point.
     */
    private boolean isWifi;
    private String username;
    private String pass;
    /**
     * The codec fields default to 0 and are replaced by the a=video value of DISTRIBUTIONSTART_OK,
     * RE_DISTRIBUTION_OK (distribution) or LISTENSTART_OK, ORDER_RE_LISTEN (view); msgListenStart
     * sends the stored view codec.
     */
    private int videoCodecTypeDstr = 0;
    private int videoCodecTypeView = 0;
    /**
     * Assigned on the receive thread, so it is null until that thread runs; sendMsg returns
     * without sending while it is null.
     */
    private TcpSocketCtrler msgSocket;
    /**
     * Only changed through setMsgType; stopTalk reads it to decide whether ending a call stops
     * listening (TYPE_DSTR) or stops distributing (TYPE_VIEW).
     */
    private LiveChatConst.MSG_TYPE msgType = LiveChatConst.MSG_TYPE.TYPE_NULL;
    /**
     * Call state: STATE_NULL until registration succeeds, then IDLE, WAIT_BUSY while a call is
     * offered, BUSY once accepted; most call requests and received replies are ignored unless it
     * holds the expected value.
     */
    private LiveChatConst.MSG_CALL_STATE msgState = LiveChatConst.MSG_CALL_STATE.STATE_NULL; 
    /**
     * Distribution state: IDLE, WAIT_DSTR after a start request, DSTR after DISTRIBUTIONSTART_OK;
     * msgDistributionStop returns it to IDLE.
     */
    private LiveChatConst.MSG_DSTR_STATE dstrState = LiveChatConst.MSG_DSTR_STATE.STATE_IDLE; 
    /**
     * View state with the same pattern as distribution: IDLE, WAIT_VIEW after msgListenStart, VIEW
     * after LISTENSTART_OK; msgListenStop returns it to IDLE.
     */
    private LiveChatConst.MSG_VIEW_STATE viewState = LiveChatConst.MSG_VIEW_STATE.STATE_IDLE; 
    
    /**
     * Set true only after a successful connect; stop() clears it and the receive loop exits at its
     * next check.
     */
    private boolean running;
    
    /**
     * Returns as soon as the worker thread is started, before any connection exists; failure to
     * connect is reported later through onMsgSocketError, not by an exception here.
     */
    public MsgCtrler_v2(String tServerAdd, int tServerPort) {
        start(tServerAdd, tServerPort);
    }
    
    public void setUserName(String tUserName) {
        username = tUserName;
    }
    
    public void setPass(String tPass) {
        pass = tPass;
    }
    
    public void setVideoCodecTypeDstr(int tVideoCodecType) {
        videoCodecTypeDstr = tVideoCodecType;
    }
    
    public int getVideoCodecTypeDstr() {
        return videoCodecTypeDstr;
    }
    
    public void setVideoCodecTypeView(int tVideoCodecType) {
        videoCodecTypeView = tVideoCodecType;
    }
    
    public int getVideoCodecTypeView() {
        return videoCodecTypeView;
    }
    
    public void setMsgState(LiveChatConst.MSG_CALL_STATE tMsgState) {
        msgState = tMsgState;
    }
    
    public LiveChatConst.MSG_CALL_STATE getMsgState() {
        return msgState;
    }
    
    public void setDstrState(LiveChatConst.MSG_DSTR_STATE tDstrState) {
        dstrState = tDstrState;
    }
    
    public LiveChatConst.MSG_DSTR_STATE getDstrState() {
        return dstrState;
    }
    
    public void setViewState(LiveChatConst.MSG_VIEW_STATE tViewState) {
        viewState = tViewState;
    }
    
    public LiveChatConst.MSG_VIEW_STATE getViewState() {
        return viewState;
    }
    
    public void setMsgType(LiveChatConst.MSG_TYPE tMsgType) {
        msgType = tMsgType;
    }
    
    public LiveChatConst.MSG_TYPE getMsgType() {
        return msgType;
    }
    
    /**
     * Connects, then loops receiving; the first try block handles setup and returns on failure
     * without calling stop(), while the second block's finally calls stop() on every way out of
     * the loop.
     */
    private void start(final String address, final int port) {
        
        LogUtil.i(TAG_NAME, "start");
        
        new Thread(new Runnable() {

            @Override
            public void run() {
                
                try {
                    // The last constructor argument is passed as null; queue and read sizes come
                    // from the constants above.
                    msgSocket = new TcpSocketCtrler(address, port, MAX_QUEUE_LEN, MAX_READ_LEN, null);
                    
                    if (msgSocket == null) {
                        LogUtil.i(TAG_NAME, "start failed : msgSocket is null");
                        LiveChatCallback_v2.onMsgSocketError();
                        return;
                    }
                    
                    // A failed connect reports onMsgSocketError and ends the thread; running stays
                    // false and onStoppedMsgSocket is not fired on this path.
                    if (!msgSocket.connect()) {
                        LogUtil.i(TAG_NAME, "start failed : msgSocket not connect");
                        LiveChatCallback_v2.onMsgSocketError();
                        return;
                    }
                    
                    // Called only after connect succeeded; the loop below then reads what this
                    // socket places on its receive queue.
                    msgSocket.start();
                    
                    // Network type is read once here; later changes are not picked up by this
                    // class.
                    isWifi = NetworkUtil.connectedWithWifi(); 
                    
                    LogUtil.i(TAG_NAME, "connectedWithWifi =" + isWifi);
                    
                    running = true;
                    
                } catch (NullPointerException e)  {
                    LogUtil.i(TAG_NAME, "start failed : NullPointerException");
                    e.printStackTrace();
                    return;
                } 
                
                LogUtil.i(TAG_NAME, "start success");
                
                try {
                    while (running) {
                        if (msgSocket == null) {
                            LogUtil.i(TAG_NAME, "recv failed : msgSocket is null");
                            stop();
                            return;
                        }
                        
                        // When the socket stops on its own, stop() runs so the app gets
                        // onStoppedMsgSocket; the finally block below also runs on this return.
                        if (!msgSocket.isRunning()) {
                            LogUtil.i(TAG_NAME, "recv failed : msgSocket is not Running");
                            stop();
                            return;
                        }
                        
                        // The queue holds Objects, cast here to raw bytes; null means nothing has
                        // arrived yet.
                        byte[] byteBuffer = (byte[]) msgSocket.getRecvQueue().queueDequeue();
                        
                        // An empty queue sleeps 100 ms and continues, so the running flag is
                        // re-checked at least every 100 ms while idle.
                        if (byteBuffer == null) {
                            try {
                                Thread.sleep(SLEEP_TIME_WAIT_RECV_MSG);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                        
                        // Each dequeued chunk is decoded and split on its own; no partial text is
                        // carried over to the next chunk.
                        String recvBuffer = "";
                        try {
                            recvBuffer = new String(byteBuffer, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            continue;
                        }
                        
                        final String messageList[] = getMessageList(recvBuffer);
                        // split drops trailing empty strings, so a chunk made only of separators,
                        // such as "\r\n\r\n\r\n", gives an empty array and therefore null here.
                        if (messageList == null) {
                            continue;
                        }
                        
                        LogUtil.v(TAG_NAME, "messageList length:" + messageList.length);
                        for (int i = 0; i < messageList.length; i++) {
                            String recvMsg = messageList[i];
                            
                            // An empty element, such as the one before a chunk that starts with
                            // the separator, gives an empty start line; it matches no method name
                            // and reaches the final else branch.
                            String startLine = getMsgMethodType(recvMsg);
                            if (startLine == null) {
                                continue;
                            }
                            
                            LogUtil.d(TAG_NAME, "recvMsg--------------->");
                            LogUtil.d(TAG_NAME, recvMsg);                  
                            LogUtil.d(TAG_NAME, "<---------------");
                            
                            // All fields are parsed for every message whatever its method; a
                            // missing header gives null for From/To and -1 for the numeric fields.
                            String from = getMsgFrom(recvMsg);
                            String to = getMsgTo(recvMsg);
                            int videoPort = getMsgVideoPort(recvMsg);
                            int videoCodecType = getMsgVideoCodec(recvMsg);
                            
                            int limitsec = getMsgLimitSec(recvMsg);
                            int maxtalk = getMsgMaxTalk(recvMsg);
                            
                            // QUALIFY messages skip this field dump, though their raw text was
                            // already logged just above.
                            if (!startLine.equals(LiveChatConst.MSG_METHOD_TYPE.QUALIFY.toString())) {
                                LogUtil.v(TAG_NAME, "startLine:" + startLine);
                                LogUtil.v(TAG_NAME, "From:" + from);
                                LogUtil.v(TAG_NAME, "To:" + to);
                                LogUtil.v(TAG_NAME, "videoPort:" + videoPort);
                                LogUtil.v(TAG_NAME, "videoCodec:" + videoCodecType);
                                LogUtil.v(TAG_NAME, "limiSec:" + limitsec);
                                LogUtil.v(TAG_NAME, "maxTalk:" + maxtalk);
                            }
                            
                            // The start line is compared against each enum constant's toString(),
                            // while sendMsg writes name(); the branches are tried in order and the
                            // first match wins.
                            if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.REGIST_OK.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvRegistrationOK");
                                
                                // REGIST_OK counts only while a registration is pending; moving to
                                // IDLE unlocks msgCall and msgLivetalkCall and makes the
                                // registration timeout thread find nothing to do.
                                if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_REGISTER)) {
                                    setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
                                    LiveChatCallback_v2.onRecvRegistrationOK();
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                }
                            
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.REGIST_FAILED.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvRegistrationFailed");
                                LiveChatCallback_v2.onRecvRegistrationFailed();
    
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.NOT_REGIST.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvNotRegistration");
                                LiveChatCallback_v2.onRecvNotRegistration();
                                
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.CALL.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvCall");
                                
                                if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_IDLE)) {
                                    setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY);
                                    LiveChatCallback_v2.onRecvCall(from);
                                } else {
                                    msgBusy(from);
                                }
                                
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.CALL_OK.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvCallOK");
                                LiveChatCallback_v2.onRecvCallOK();
                            
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.CALL_FAILED.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvCallFailed");
                                
                                // Failure is honoured only while a call is pending (WAIT_BUSY); it
                                // returns the call state to IDLE so a new call can be placed.
                                if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
                                    setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
                                    LiveChatCallback_v2.onRecvCallFailed();
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                }
                                    
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.ACCEPT.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvAccept");
                                
                                // WAIT_BUSY to BUSY; the accepting side's name from the From
                                // header goes to the callback.
                                if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
                                    setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_BUSY);
                                    LiveChatCallback_v2.onRecvAccept(from);
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                }
                                 
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.ACCEPT_OK.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvAcceptOK");
                                
                                // Same transition as ACCEPT, for the reply to this side's own
                                // msgAccpet, which leaves the state at WAIT_BUSY until this
                                // arrives.
                                if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
                                    setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_BUSY);
                                    LiveChatCallback_v2.onRecvAcceptOK();
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                }
                                    
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.ACCEPT_FAILED.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvAcceptFailed");
                                
                                if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
                                    setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
                                    LiveChatCallback_v2.onRecvAcceptFailed();
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                }
                                 
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.BYE.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvBye");
                                
                                // Any non-idle call state is torn down: state to IDLE first, then
                                // stopTalk with this message's To value, then the callback.
                                if (!getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_IDLE)) {
                                    setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
                                    stopTalk(to);
                                    LiveChatCallback_v2.onRecvBye();
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                }
                                    
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.BYE_OK.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvByeOK");
                                LiveChatCallback_v2.onRecvByeOK();
                                        
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.BYE_FAILED.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvByeFailed");
                                LiveChatCallback_v2.onRecvByeFailed();
                                
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.CANCEL.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvCancel");
                                // Handled like BYE: any non-idle state is reset, the stream chosen
                                // by msgType is stopped and the app is notified.
                                if (!getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_IDLE)) {
                                    setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
                                    stopTalk(to);
                                    LiveChatCallback_v2.onRecvCancel();
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                }
                                        
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.CANCEL_OK.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvCancelOK");
                                LiveChatCallback_v2.onRecvCancelOK();
                                
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.CANCEL_FAILED.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvCancelFailed");
                                LiveChatCallback_v2.onRecvCancelFailed();
                             
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.DISTRIBUTIONSTART_OK.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvDistributionStartOK");
                                
                                // Honoured only while waiting for distribution. The MsgInfo
                                // carries this user's name and the port and codec sent by the
                                // server (-1 each if the m=video or a=video line is missing), and
                                // the codec is stored after the start callback runs.
                                if (getDstrState().equals(LiveChatConst.MSG_DSTR_STATE.STATE_WAIT_DSTR)) {
                                    setDstrState(LiveChatConst.MSG_DSTR_STATE.STATE_DSTR);
                                    MsgInfo msgInfo = new MsgInfo();
                                    msgInfo.setUsername(username);
                                    msgInfo.setVideoPort(videoPort);
                                    msgInfo.setVideoCodecType(videoCodecType);
                                    startDistribution(msgInfo);
                                    setVideoCodecTypeDstr(videoCodecType);
                                    LiveChatCallback_v2.onRecvDistributionStartOK();
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getDstrState());
                                }
                                     
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.DISTRIBUTIONSTART_FAILED.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvDistributionStartFailed");
                                
                                // Returns distribution state to IDLE so msgDistributionStart can
                                // be called again.
                                if (getDstrState().equals(LiveChatConst.MSG_DSTR_STATE.STATE_WAIT_DSTR)) {
                                    setDstrState(LiveChatConst.MSG_DSTR_STATE.STATE_IDLE);
                                    LiveChatCallback_v2.onRecvDistributionStartFailed();
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                }
                                        
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.DISTRIBUTIONSTOP_OK.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvDistributionStopOK");
                                LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                      
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.DISTRIBUTIONSTOP_FAILED.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvDistributionStopFailed");
                                LiveChatCallback_v2.onRecvDistributionStopFailed();
                                       
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LISTENSTART_OK.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvListenStartOK");
                                
                                // Only while waiting for view; the MsgInfo names the stream owner
                                // from the From header along with the server's port and codec, and
                                // the codec is stored for later listen requests.
                                if (getViewState().equals(LiveChatConst.MSG_VIEW_STATE.STATE_WAIT_VIEW)) {
                                    setViewState(LiveChatConst.MSG_VIEW_STATE.STATE_VIEW);
                                    MsgInfo msgInfo = new MsgInfo();
                                    msgInfo.setUsername(username);
                                    msgInfo.setToUserName(from);
                                    msgInfo.setVideoPort(videoPort);
                                    msgInfo.setVideoCodecType(videoCodecType);
                                    startLiveView(msgInfo);
                                    setVideoCodecTypeView(videoCodecType);
                                    LiveChatCallback_v2.onRecvListenStartOK();
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                }
                                    
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LISTENSTART_FAILED.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvListenStartFailed");
                                
                                // Returns view state to IDLE so msgListenStart can be retried.
                                if (getViewState().equals(LiveChatConst.MSG_VIEW_STATE.STATE_WAIT_VIEW)) {
                                    setViewState(LiveChatConst.MSG_VIEW_STATE.STATE_IDLE);
                                    LiveChatCallback_v2.onRecvListenStartFailed();
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                }
                                    
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LISTENSTOP_OK.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvListenStopOK");
                                LiveChatCallback_v2.onRecvListenStopOK();
                                       
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LISTENSTOP_FAILED.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvListenStopFailed");
                                LiveChatCallback_v2.onRecvListenStopFailed();
                                    
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_CALL.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvLivetalkCall");
                                
                                // Same handling as CALL: ring only when idle, otherwise reply BUSY
                                // to the sender.
                                if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_IDLE)) {
                                    setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY);
                                    LiveChatCallback_v2.onRecvLivetalkCall(from);
                                } else {
                                    msgBusy(from);
                                }
                                    
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_CALL_OK.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvLivetalkCallOK");
                                LiveChatCallback_v2.onRecvLivetalkCallOK();
                                
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_CALL_FAILED.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvLivetalkCallFailed");
                                
                                // While the live-talk call is pending, the distribution started by
                                // msgLivetalkCall is stopped before the call state returns to
                                // IDLE.
                                if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
                                    msgDistributionStop();
                                    setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
                                    LiveChatCallback_v2.onRecvLivetalkCallFailed();
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                }
                                  
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_ACCEPT.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvLivetalkAccept");
                                
                                // Accepting a live talk moves to BUSY and starts listening to the
                                // peer in From. The callback map holds strings; for "t=60 3" it
                                // gets limitsec "60" and maxtalk "3", and "-1" for a missing
                                // value.
                                if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
                                    setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_BUSY);
                                    msgListenStart(from);
                                    
                                    HashMap<String, String> msg = new HashMap<String, String>();
                                    msg.put("from", from);
                                    msg.put("limitsec", String.valueOf(limitsec));
                                    msg.put("maxtalk", String.valueOf(maxtalk));
                                    
                                    LiveChatCallback_v2.onRecvLivetalkAccept(msg);
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                }
                                
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_ACCEPT_OK.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvLivetalkAcceptOK");
                                
                                // Same as LIVETALK_ACCEPT, including the listen request to the
                                // peer in From, for the reply to this side's own
                                // msgLivetalkAccept.
                                if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
                                    setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_BUSY);
                                    msgListenStart(from);
                                    
                                    HashMap<String, String> msg = new HashMap<String, String>();
                                    msg.put("from", from);
                                    msg.put("limitsec", String.valueOf(limitsec));
                                    msg.put("maxtalk", String.valueOf(maxtalk));
                                    
                                    LiveChatCallback_v2.onRecvLivetalkAcceptOK(msg);
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                }
                                 
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_ACCEPT_FAILED.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvLivetalkAcceptFailed");
                                
                                // Only a pending live talk is reset; any distribution started for
                                // it is left running by this branch.
                                if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
                                    setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
                                    LiveChatCallback_v2.onRecvLivetalkAcceptFailed();
                                } else {
                                    LogUtil.i(TAG_NAME, "state is " + getMsgState());
                                } 
                                         
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.QUALIFY.toString())) {
                                msgQualifyOK();
                                LiveChatCallback_v2.onRecvQualify();
                                
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.ORDER_RE_DISTRIBUTION.toString())) {
                                LogUtil.d(TAG_NAME, "onRecvOrderReDistribution");
                                // The RE_DISTRIBUTION request is only sent when distributing
                                // (STATE_DSTR), but the callback below fires with 0 and the
                                // received codec in either case.
                                msgReDistribution(videoCodecType);
                                LiveChatCallback_v2.onRecvOrderReDistribution(0, videoCodecType);
                                
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.RE_DISTRIBUTION_OK.toString())) {
                                LogUtil.d(TAG_NAME, "onRecvReDistributionOK");
                                // The new codec is only stored once the server confirms it, not
                                // when the order arrives.
                                setVideoCodecTypeDstr(videoCodecType);
                                LiveChatCallback_v2.onRecvReDistributionOK();
                                
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.RE_DISTRIBUTION_FAILED.toString())) {
                                LogUtil.d(TAG_NAME, "onRecvReDistributionFailed");
                                LiveChatCallback_v2.onRecvReDistributionFailed();
                                
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.ORDER_RE_LISTEN.toString())) {
                                LogUtil.d(TAG_NAME, "onRecvOrderReListen");
                                // Unlike the re-distribution order, no request is sent here; the
                                // codec is stored and the app is notified with 0 and the codec.
                                setVideoCodecTypeView(videoCodecType);
                                LiveChatCallback_v2.onRecvOrderReListen(0, videoCodecType);
                                
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.RE_LISTEN_OK.toString())) {
                                LogUtil.d(TAG_NAME, "onRecvReListenOK");
                                LiveChatCallback_v2.onRecvReListenOK();
                                
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.RE_LISTEN_FAILED.toString())) {
                                LogUtil.d(TAG_NAME, "onRecvReListenFailed");
                                LiveChatCallback_v2.onRecvReListenFailed();
                                
                            } else if (startLine.equals(LiveChatConst.MSG_METHOD_TYPE.OTHER_FAILED.toString())) {
                                LogUtil.i(TAG_NAME, "onRecvOtherFailed");
                                LiveChatCallback_v2.onRecvOtherFailed();
                                
                            } else {
                                LogUtil.i(TAG_NAME, "onRecvOtherStartLine");
                                LiveChatCallback_v2.onRecvOtherMethodType();
                            }
                        }
                        
                        // This sleep also follows every processed chunk, so chunks are handled at
                        // most about ten per second.
                        try {
                            Thread.sleep(SLEEP_TIME_WAIT_RECV_MSG);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    stop();
                }
            }
        }).start();
    }
    
    /**
     * Clearing running first lets the receive loop exit at its next check. If the socket was never
     * created, the NullPointerException is caught and the method returns, but the finally block
     * still runs, so onStoppedMsgSocket fires in every case.
     */
    public void stop() {
        
        LogUtil.i(TAG_NAME, "stop------------->");
        
        try {
            running = false;
            msgSocket.stopRunning();
            
        } catch (NullPointerException  e) {
            e.printStackTrace();
            return;
            
        } finally {
            LogUtil.i(TAG_NAME, "<-------------stop");
            LiveChatCallback_v2.onStoppedMsgSocket();
        }
    }
    
    /**
     * Picks which stream to end from msgType alone: the distributing side (TYPE_DSTR) stops
     * listening to toUserName, the viewing side (TYPE_VIEW) stops its own distribution, and any
     * other type only logs.
     */
    private void stopTalk(String toUserName) {

        LogUtil.i(TAG_NAME, "stopTalk()" + getMsgType());

        if (getMsgType().equals(LiveChatConst.MSG_TYPE.TYPE_DSTR)) {
            msgListenStop(toUserName);
            
        } else if (getMsgType().equals(LiveChatConst.MSG_TYPE.TYPE_VIEW)) {
            msgDistributionStop();
            
        } else {
            LogUtil.e(TAG_NAME, "msgType is none ");
        }
    }
    
    /**
     * Only called after DISTRIBUTIONSTART_OK has moved the state to STATE_DSTR; the app starts
     * sending video from the MsgInfo values.
     */
    private void startDistribution(MsgInfo tMsgInfo) {
        LogUtil.i(TAG_NAME, "startDistribution()");
        LiveChatCallback_v2.onStartDistribution(tMsgInfo);
    }
    
    /**
     * Called only from msgDistributionStop, before the distribution state is reset and the stop
     * request is sent.
     */
    private void stopDistribution() {
        LogUtil.i(TAG_NAME, "stopDistribution()");
        LiveChatCallback_v2.onStopDistribution();
    }
    
    /**
     * Only called after LISTENSTART_OK has moved the view state to STATE_VIEW.
     */
    private void startLiveView(MsgInfo tMsgInfo) {
        LogUtil.i(TAG_NAME, "startView()");
        LiveChatCallback_v2.onStartLiveView(tMsgInfo);
    }
    
    /**
     * Called only from msgListenStop, ahead of the view state reset and the LISTENSTOP request.
     */
    private void stopLiveView() {
        LogUtil.i(TAG_NAME, "stopView()");
        LiveChatCallback_v2.onStopLiveView();
    }
    
    /**
     * Serialises a MsgInfo into the text format the receive loop parses: the method name on the
     * first line, then one "Name: value" line for each header. Every header is written for every
     * method type, whatever the MsgInfo holds for it. With no socket yet it returns without
     * sending or notifying anyone.
     */
    private void sendMsg(MsgInfo msgInfo) {
        
        try {

            if (msgSocket == null) {
                LogUtil.i(TAG_NAME, "sendMsg failed: msgSocket is null");
                return;
            }
            
            // Uses the enum's name(), whereas incoming start lines are compared with toString().
            String message = msgInfo.getMethodType().name() + MSG_REGAX;
            message += MSG_FROM + msgInfo.getUsername() + MSG_REGAX;
            message += MSG_TO + msgInfo.getToUserName() + MSG_REGAX;
            message += MSG_AUTHORIZATION + msgInfo.getPass() + MSG_REGAX;
            // This blank line puts two CRLFs between the Authorization and Call-ID lines; that is
            // fewer than the three that split messages, so the message stays in one piece.
            message += MSG_REGAX;
            message += MSG_CALL_ID + msgInfo.getCallID() + MSG_REGAX;
            message += MSG_CONTEXT + msgInfo.getContext() + MSG_REGAX;
            message += MSG_NETWORK_STATUS + msgInfo.getIsWifi() + MSG_REGAX;
            message += MSG_DEVICE + "android" + MSG_REGAX; 
            // After this line's own CRLF, the next two lines end the message with three CRLFs in a
            // row, the separator getMessageList splits on.
            message += MSG_A_VIDEO + msgInfo.getVideoCodecType() + MSG_REGAX;
            message += MSG_REGAX;
            message += MSG_REGAX;
            
            // QUALIFY_OK replies are left out of the debug log.
            if (!msgInfo.getMethodType().equals(LiveChatConst.MSG_METHOD_TYPE.QUALIFY_OK)) {
                // the password is masked in the log output
                String logMessage = msgInfo.getPass() == null ? message
                        : message.replace(MSG_AUTHORIZATION + msgInfo.getPass() + MSG_REGAX, MSG_AUTHORIZATION + "****" + MSG_REGAX);
                LogUtil.d(TAG_NAME, "sendMsg--------------->");
                LogUtil.d(TAG_NAME, logMessage);
                LogUtil.d(TAG_NAME, "<---------------");
            }
            
            // "UTF8" and "UTF-8" are both Java names for the same charset, so sent bytes match how
            // the receive loop decodes.
            msgSocket.send(message.getBytes("UTF8"));
            
        } catch (NullPointerException e) {
            e.printStackTrace();
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Allowed from STATE_NULL or IDLE. The state moves to REGISTER before sending, so the
     * REGIST_OK handler accepts the reply; a timeout thread then decides whether the attempt
     * expired.
     */
    public void msgRegister(final String context) {
        if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_NULL) 
                || getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_IDLE)) {
            setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_REGISTER);
        } else {
            LogUtil.i(TAG_NAME, "msgRegister failed: state is " + getMsgState());
            return;
        }
        
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.REGIST);
        msgInfo.setUsername(username);
        msgInfo.setPass(pass);
        msgInfo.setContext(context);
        // isWifi stays false until the receive thread has connected and read the network type.
        msgInfo.setIsWifi(isWifi ? "1" : "0");
        sendMsg(msgInfo);
        
        new Thread(new Runnable() {

            @Override
            public void run () {
                
                // The state is read before and after the 3 s wait. Only a state still at
                // STATE_REGISTER afterwards counts as a timeout; for example, REGIST_OK at 1 s
                // sets IDLE and this thread then does nothing.
                if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_REGISTER)) {
                
                    try {
                        Thread.sleep(SLEEP_TIME_WAIT_SERV_RESPONSE);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                
                    try {
                        if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_REGISTER)) {
                            LogUtil.i(TAG_NAME, "Registration TimeOut");
                            // Going back to STATE_NULL rather than IDLE keeps call requests
                            // refused until a later registration succeeds.
                            setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_NULL);
                            LiveChatCallback_v2.onRegistrationTimeout();
                        }
                        
                    } catch (NullPointerException e) {
                        LogUtil.i(TAG_NAME, "Registraiton NullPointer");
                    }
                }
            }
        }).start();
    }

    /**
     * Only from IDLE; the state moves to WAIT_BUSY before sending and has no timeout thread. It
     * returns to IDLE on CALL_FAILED, BYE or CANCEL, or through msgBye or msgCancel.
     */
    public void msgCall(String toUserName) {
        if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_IDLE)) {
            setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY);
        } else {
            LogUtil.i(TAG_NAME, "msgCall failed: state is " + getMsgState());
            return;
        }
        
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.CALL);
        msgInfo.setUsername(username);
        msgInfo.setToUserName(toUserName);
        sendMsg(msgInfo);
    }
    
    /**
     * Requires a pending call (WAIT_BUSY) but does not change state; ACCEPT_OK from the server
     * moves it to BUSY.
     */
    public void msgAccpet(String toUserName) {
        if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
        } else {
            LogUtil.i(TAG_NAME, "msgAccpet failed: state is " + getMsgState());
            return;
        }
        
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.ACCEPT);
        msgInfo.setUsername(username);
        msgInfo.setToUserName(toUserName);
        sendMsg(msgInfo);
    }
    
    /**
     * A pending or active call is reset to IDLE. stopTalk and the BYE request run in every state,
     * including IDLE and NULL.
     */
    public void msgBye(String toUserName, String callID) {
        if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)
                || getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_BUSY)) {
            setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
        }
        stopTalk(toUserName);
        
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.BYE);
        msgInfo.setUsername(username);
        msgInfo.setToUserName(toUserName);
        msgInfo.setCallID(callID);
        sendMsg(msgInfo);
    }
    
    /**
     * Only a pending call is reset; an active (BUSY) call keeps its state, though stopTalk and the
     * CANCEL request still run.
     */
    public void msgCancel(String toUserName, String callID) {
        if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
            setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
        } 
        stopTalk(toUserName);
        
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.CANCEL);
        msgInfo.setUsername(username);
        msgInfo.setToUserName(toUserName);
        msgInfo.setCallID(callID);
        sendMsg(msgInfo);
    }
    
    /**
     * No state check or change; the receive loop uses this to decline a call that arrives while
     * not idle.
     */
    public void msgBusy(String toUserName) {
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.BUSY);
        msgInfo.setUsername(username);
        msgInfo.setToUserName(toUserName);
        sendMsg(msgInfo);
    }
    
    /**
     * Only from IDLE; moves to WAIT_DSTR, then a helper thread waits 3 s. If DISTRIBUTIONSTART_OK
     * has not moved the state to DSTR by then, it sends a stop and fires
     * onDistributionStartTimeout.
     */
    public void msgDistributionStart(int videoCodecType) {
        if (getDstrState().equals(LiveChatConst.MSG_DSTR_STATE.STATE_IDLE)) {
            setDstrState(LiveChatConst.MSG_DSTR_STATE.STATE_WAIT_DSTR);
        } else {
            LogUtil.i(TAG_NAME, "msgDistributionStart failed: state is " + getDstrState());
            return;
        }
        
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.DISTRIBUTIONSTART);
        msgInfo.setUsername(username);
        msgInfo.setVideoCodecType(videoCodecType);
        sendMsg(msgInfo);
        
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                
                if (getDstrState().equals(LiveChatConst.MSG_DSTR_STATE.STATE_WAIT_DSTR)) {
                
                    try {
                        Thread.sleep(SLEEP_TIME_WAIT_SERV_RESPONSE);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                    try {                
                        if (getDstrState().equals(LiveChatConst.MSG_DSTR_STATE.STATE_WAIT_DSTR)) {
                            LogUtil.i(TAG_NAME, "DistributionStart TimeOut");
                            // msgDistributionStop resets the state to IDLE, so a
                            // DISTRIBUTIONSTART_OK that arrives later is ignored by the receive
                            // loop.
                            msgDistributionStop();
                            LiveChatCallback_v2.onDistributionStartTimeout();
                        } else {
                            LogUtil.i(TAG_NAME, "DistributionStart Success");
                        }
                        
                    } catch (NullPointerException e) {
                        LogUtil.i(TAG_NAME, "DistributionStart NullPointer");
                    }
                }
            }
        }).start();
    }
    
    /**
     * No state check: it notifies the app, forces the distribution state to IDLE and then sends
     * the stop request, whatever the current state.
     */
    public void msgDistributionStop() {
        stopDistribution();
        setDstrState(LiveChatConst.MSG_DSTR_STATE.STATE_IDLE);
        
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.DISTRIBUTIONSTOP);
        msgInfo.setUsername(username);
        sendMsg(msgInfo);
    }
    
    /**
     * Only from IDLE; sends the stored view codec (0 until one is received) and starts a 3 s
     * timeout that calls msgListenStop for the same user if LISTENSTART_OK has not arrived.
     */
    public void msgListenStart(final String tTo) {
        if (getViewState().equals(LiveChatConst.MSG_VIEW_STATE.STATE_IDLE)) {
            setViewState(LiveChatConst.MSG_VIEW_STATE.STATE_WAIT_VIEW);
        } else {
            LogUtil.i(TAG_NAME, "msgListenStart failed: state is " + getViewState());
            return;
        }
        
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.LISTENSTART);
        msgInfo.setUsername(username);
        msgInfo.setToUserName(tTo);
        msgInfo.setVideoCodecType(videoCodecTypeView);
        sendMsg(msgInfo);
        
        new Thread(new Runnable() {

            @Override
            public void run () {
                
                if (getViewState().equals(LiveChatConst.MSG_VIEW_STATE.STATE_WAIT_VIEW))  {
                
                    try {
                        Thread.sleep(SLEEP_TIME_WAIT_SERV_RESPONSE);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    
                    try {
                        
                        if (getViewState().equals(LiveChatConst.MSG_VIEW_STATE.STATE_WAIT_VIEW))  {
                            LogUtil.i(TAG_NAME, "ListenStart TimeOut");
                            msgListenStop(tTo);
                            LiveChatCallback_v2.onListenStartTimeout();
                        } else {
                            LogUtil.i(TAG_NAME, "ListenStart Success");
                        }
                        
                    }catch (NullPointerException e) {
                        LogUtil.i(TAG_NAME, "ListenStart NullPointer");
                    }
                }
            }
        }).start();
    }    
    
    /**
     * Like msgDistributionStop, this runs in any view state: app notified, state forced to IDLE,
     * then the stop request sent.
     */
    public void msgListenStop(final String toUserName) {
        stopLiveView();
        setViewState(LiveChatConst.MSG_VIEW_STATE.STATE_IDLE);
        
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.LISTENSTOP);
        msgInfo.setUsername(username);
        msgInfo.setToUserName(toUserName);
        sendMsg(msgInfo);
    }
    
    /**
     * The call state moves to WAIT_BUSY at once, then a new thread starts distribution and waits 3
     * s. The LIVETALK_CALL request is sent only if distribution reached STATE_DSTR by then.
     * Otherwise distribution is stopped and the call state quietly returns to IDLE with no
     * callback.
     */
    public void msgLivetalkCall(final String tTo, final int tVideoCodec, final String tCallID) {
        
        LogUtil.i(TAG_NAME, "msgLivetalkCall");

        if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_IDLE)) {
            setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY);
        } else {
            LogUtil.i(TAG_NAME, "msgLivetalkCall failed: state is " + getMsgState());
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                // If distribution is already active (STATE_DSTR), this call logs and returns, and
                // the check below still passes, so the existing stream is used for the call.
                msgDistributionStart(tVideoCodec);

                try {
                    Thread.sleep(SLEEP_TIME_WAIT_SERV_RESPONSE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (getDstrState().equals(LiveChatConst.MSG_DSTR_STATE.STATE_DSTR)) {
                    LogUtil.i(TAG_NAME, "msgLivetalkCall");
                    MsgInfo msgInfo = new MsgInfo();
                    msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_CALL);
                    msgInfo.setUsername(username);
                    msgInfo.setToUserName(tTo);
                    msgInfo.setCallID(tCallID);
                    sendMsg(msgInfo);
                } else {
                    msgDistributionStop();
                    setMsgState(LiveChatConst.MSG_CALL_STATE.STATE_IDLE);
                    return;
                }
            }
        }).start();
    }
    
    /**
     * Requires WAIT_BUSY and leaves it there; LIVETALK_ACCEPT_OK moves to BUSY and starts
     * listening.
     */
    public void msgLivetalkAccept(String toUserName, String callID) {
        if (getMsgState().equals(LiveChatConst.MSG_CALL_STATE.STATE_WAIT_BUSY)) {
        } else {
            LogUtil.i(TAG_NAME, "msgLivetalkAccept failed: state is " + getMsgState());
            return;
        }
        
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.LIVETALK_ACCEPT);
        msgInfo.setUsername(username);
        msgInfo.setToUserName(toUserName);
        msgInfo.setCallID(callID);
        sendMsg(msgInfo);
    }
    
    /**
     * Only while distributing; the stored distribution codec changes only when RE_DISTRIBUTION_OK
     * arrives.
     */
    public void msgReDistribution(int videoCodecType) {
        if (getDstrState().equals(LiveChatConst.MSG_DSTR_STATE.STATE_DSTR)) {
        } else {
            LogUtil.i(TAG_NAME, "msgReDistribution failed: state is " + getDstrState());
            return;
        }
        
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.RE_DISTRIBUTION);
        msgInfo.setUsername(username);
        msgInfo.setVideoCodecType(videoCodecType);
        sendMsg(msgInfo);
    }
    
    /**
     * Only while viewing (STATE_VIEW); nothing here updates the stored view codec.
     */
    public void msgReListen(int videoCodecType) {
        if (getViewState().equals(LiveChatConst.MSG_VIEW_STATE.STATE_VIEW)) {
        } else {
            LogUtil.i(TAG_NAME, "msgReListen failed: state is " + getViewState());
            return;
        }
        
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.RE_LISTEN);
        msgInfo.setUsername(username);
        msgInfo.setVideoCodecType(videoCodecType);
        sendMsg(msgInfo);
    }
    
    /**
     * Sent only from the QUALIFY branch of the receive loop, with no state check.
     */
    public void msgQualifyOK() {
        MsgInfo msgInfo = new MsgInfo();
        msgInfo.setMethodType(LiveChatConst.MSG_METHOD_TYPE.QUALIFY_OK);
        msgInfo.setUsername(username);
        sendMsg(msgInfo);
    }
    
    /**
     * split drops trailing empty strings but keeps leading ones: "A\r\n\r\n\r\nB\r\n\r\n\r\n"
     * gives ["A","B"], and four CRLFs in a row leave an extra "\r\n" at the start of the next
     * element.
     */
    private String[] getMessageList(String recvBuffer) {
        String[] messageList = recvBuffer.split(MSG_REGAX + MSG_REGAX + MSG_REGAX);
        return messageList.length == 0 ? null : messageList;
    }
    
    /**
     * Returns the first line: "REGIST_OK\r\nFrom: u1" gives "REGIST_OK". It is null only when the
     * message is nothing but CRLFs, and it is empty when the message starts with one.
     */
    private String getMsgMethodType(String msg) {
        String[] list = msg.split(MSG_REGAX);
        return list.length == 0 ? null : list[0];
    }
    
    /**
     * Finds the first "From: " anywhere in the message and returns the rest of that line with the
     * prefix removed: "...\r\nFrom: u1\r\nTo: u2" gives "u1".
     */
    private String getMsgFrom(String msg) {
        int startIndex = msg.indexOf(MSG_FROM);
        if (startIndex == -1) {
            return null;
        }
        
        String[] msgList = msg.substring(startIndex).split(MSG_REGAX);
        return msgList.length == 0 ? null : msgList[0].replace(MSG_FROM, "");
    }
    
    /**
     * Same method as getMsgFrom; the first "To: " anywhere in the message is used, even one that
     * sits inside another line.
     */
    private String getMsgTo(String msg) {
        int startIndex = msg.indexOf(MSG_TO);
        if (startIndex == -1) {
            return null;
        }

        String[] msgList = msg.substring(startIndex).split(MSG_REGAX);
        return msgList.length == 0 ? null : msgList[0].replace(MSG_TO, "");
    }
    
    /**
     * The whole rest of the "m=video " line must be one integer: "m=video 5004" gives 5004, while
     * "m=video 5004 RTP" throws NumberFormatException and gives -1.
     */
    private int getMsgVideoPort(String msg) {
        int startIndex = msg.indexOf(MSG_M_VIDEO);
        if (startIndex == -1) {
            return -1;
        }
        
        String[] msgList = msg.substring(startIndex).split(MSG_REGAX);
        if (msgList.length == 0) {
            return -1;
        }
        
        try {
            return Integer.valueOf(msgList[0].replace(MSG_M_VIDEO, "").trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Same parsing as the port: "a=video 2" gives 2, and a missing line or any extra text after
     * the number gives -1.
     */
    private int getMsgVideoCodec(String msg) {
        int startIndex = msg.indexOf(MSG_A_VIDEO);
        if (startIndex == -1) {
            return -1;
        }
        
        String[] msgList = msg.substring(startIndex).split(MSG_REGAX);
        if (msgList.length == 0) {
            return -1;
        }
        
        try {
            return Integer.valueOf(msgList[0].replace(MSG_A_VIDEO, "").trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * First space-separated number of the t= value: "t=60 3" gives 60. A missing t= line, an empty
     * value or a non-numeric token gives -1.
     */
    private static int getMsgLimitSec(String msg) {
        String t = getT(msg);
        if (t == null) {
            return -1;
        }
        
        String[] list = t.split(" ");
        if (list.length < 1) {
            return -1;
        }
        
        try {
            return Integer.valueOf(list[0].trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Second token of the t= value: "t=60 3" gives 3, "t=60" has one token and gives -1, and "t=60
     * 3" splits into ["60","","3"], so the empty token also gives -1.
     */
    private static int getMsgMaxTalk(String msg) {
        String t = getT(msg);
        if (t == null) {
            return -1;
        }
        
        String[] list = t.split(" ");
        if (list.length < 2) {
            return -1;
        }
        
        try {
            return Integer.valueOf(list[1].trim());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    /**
     * Takes the first "t=" anywhere in the message, not only at the start of a line, and returns
     * the rest of that line with every "t=" removed.
     */
    private static String getT(String msg) {
        int startIndex = msg.indexOf(MSG_T);
        if (startIndex == -1) {
            return null;
        }

        String[] tList = msg.substring(startIndex).split(MSG_REGAX);
        return tList.length == 0 ? null : tList[0].replace(MSG_T, "");
    }
}
