/*
 * Forwards telephony call-state changes to a WebRTCCallInterruptionDelegate. On API 31 and above,
 * a TelephonyCallback that implements CallStateListener is registered on the main executor; below
 * that, the PhoneStateListener field is registered through TelephonyManager.listen. Both paths
 * feed myCallStateChanged, which maps off-hook, ringing and idle to the delegate's three
 * callbacks. setCallInterruptionListener registers and unsetListener unregisters, and
 * unsetListener also drops context, listener and delegate.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import jp.co.bravino.Util.LogUtil;

public class WebRTCCallInterruptionListener  {
    private static String TAG = "WebRTCCallInterruptionListener";
    private Context context;
    /**
     * Built by the constructor: a TelephonyCallback on API 31 and above, null below. It is held as
     * Object and checked with instanceof before each cast.
     */
    private Object callStateListener;
    /**
     * Created on every API level but registered only below API 31. The legacy callback also
     * receives the phone number, which is logged.
     */
    private  PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            LogUtil.i(TAG, "PhoneStateListener# onCallStateChanged state=" + state + ", number=" + phoneNumber);
            myCallStateChanged(state);
        }
    };

    private WebRTCCallInterruptionDelegate delegate;

    // Only instantiated on API 31 and above.
    class MyPhoneStateListener extends TelephonyCallback implements
            TelephonyCallback.CallStateListener {

        @Override
        public void onCallStateChanged(int state) {
            LogUtil.i(TAG, "TelephonyCallback# onCallStateChanged state=" + state);
            myCallStateChanged(state);
        }
    }

    /**
     * States other than the three handled ones are only logged. Each delegate call is skipped
     * while delegate is null, for example before registration or after unsetListener.
     */
    private void myCallStateChanged(int state){
        switch (state) {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                LogUtil.i(TAG, "onCallStateOffHook");
                if (delegate != null) {
                    delegate.onCallStateOffHook();
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                LogUtil.i(TAG, "onCallStateRinging");
                if (delegate != null) {
                    delegate.onCallStateRinging();
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                if (delegate != null) {
                    delegate.onCallStateIdle();
                }
                break;
            default:
                LogUtil.i(TAG, "CALL_OTHER");
                break;
        }
    }

    public WebRTCCallInterruptionListener(Context context) {
       this.context = context;
       callStateListener =  makeCallStateListener();
    }

    private Object makeCallStateListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new MyPhoneStateListener();
        } else {
            return null;
        }
    }

    public void setCallInterruptionListener(WebRTCCallInterruptionDelegate delegate){
        // The delegate is stored before registering, so a state delivered right after registration
        // already reaches it.
        this.delegate = delegate;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (callStateListener != null && callStateListener instanceof  TelephonyCallback) {
                telephonyManager.registerTelephonyCallback(context.getMainExecutor(), (TelephonyCallback) callStateListener);
            }
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Unregisters the callback, or below API 31 the legacy listener. After this call,
     * setCallInterruptionListener throws because context is null.
     */
    public void unsetListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (callStateListener != null && callStateListener instanceof  TelephonyCallback) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.unregisterTelephonyCallback((TelephonyCallback) callStateListener);
            }
        } else {
            ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneStateListener = null;
        context = null;
        delegate = null;
    }
}
