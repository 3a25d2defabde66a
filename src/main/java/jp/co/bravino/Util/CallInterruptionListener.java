/*
 * Watches the device's telephony call state and forwards each change to one registered delegate.
 * setCallInterruptionListener stores the delegate and subscribes phoneStateListener with
 * TelephonyManager. unsetListener clears the delegate and unsubscribes that same object with
 * LISTEN_NONE. Each callback checks the delegate for null, so a change that arrives after
 * unsetListener is dropped instead of throwing.
 */
package jp.co.bravino.Util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallInterruptionListener {
    private Context context;
    private CallInterruptionDelegate delegate;

    public CallInterruptionListener(Context context) {
        this.context = context;
    }

    /**
     * Calling this again replaces the delegate and registers the same listener object again.
     */
    public void setCallInterruptionListener(CallInterruptionDelegate delegate) {
        this.delegate = delegate;

        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void unsetListener() {
        this.delegate = null;
        ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Created once per instance, so registering and unregistering pass the same object, and that
     * lets LISTEN_NONE remove it.
     */
    public PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, java.lang.String incomingNumber) {

            // Forwards call state changes to the delegate.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:      // No call activity.
                    if (delegate != null) {
                        delegate.onCallStateIdle();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:   // Phone ringing.
                    if (delegate != null) {
                        delegate.onCallStateRinging();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:   // During a telephone call.
                    if (delegate != null) {
                        delegate.onCallStateOffHook();
                    }
                    break;
                // A state outside the three known constants reaches no delegate; it is only
                // logged, with the incoming number appended.
                default:
                    LogUtil.i("CallInterruptionListener", "CALL_OTHER" + ":" + incomingNumber);
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
}
