/*
 * Callbacks for wired headset plug and unplug, called by HeadphoneStateReceiver.
 */
package jp.co.bravino.Util;

public interface HeadphoneStateDelegate {
    void headphoneConnected();
    void headphoneDisconnected();
}
