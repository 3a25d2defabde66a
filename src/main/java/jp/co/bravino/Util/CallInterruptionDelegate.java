/*
 * Callbacks for the three phone call states that CallInterruptionListener forwards.
 */
package jp.co.bravino.Util;

public interface CallInterruptionDelegate {
    void onCallStateIdle();
    void onCallStateRinging();
    void onCallStateOffHook();
}
