package org.bradarex.apprtc;

/**
 * Receives the TelephonyManager call states forwarded by WebRTCCallInterruptionListener.
 */
public interface WebRTCCallInterruptionDelegate {
    /**
     * One method per TelephonyManager state: RINGING, OFFHOOK and IDLE.
     */
    void onCallStateRinging();

    void onCallStateOffHook();

    void onCallStateIdle();
}
