/*
 * Turns headset-plug broadcasts into connected or disconnected calls on a delegate. The field
 * initializer and setDelegate both put a logging no-op delegate in place of null, so onReceive
 * works with nothing registered.
 */
package jp.co.bravino.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadphoneStateReceiver extends BroadcastReceiver {
    private HeadphoneStateDelegate delegate = new HeadphoneStateDelegateNull();
    private class HeadphoneStateDelegateNull implements HeadphoneStateDelegate {
        @Override
        public void headphoneConnected() {
            LogUtil.i("HeadphoneStateDelegate", "HeadphoneStateDelegate is null");
        }

        @Override
        public void headphoneDisconnected() {
            LogUtil.i("HeadphoneStateDelegate", "HeadphoneStateDelegate is null");
        }
    }

    public void setDelegate(HeadphoneStateDelegate delegate) {
        if (delegate == null) {
            this.delegate = new HeadphoneStateDelegateNull();
        } else {
            this.delegate = delegate;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions delivered here are ignored.
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) return;
        // A missing "state" extra defaults to 0 and counts as disconnected; any nonzero value,
        // such as 1, counts as connected.
        int state = intent.getIntExtra("state", 0);
        LogUtil.i("HeadSetBroadcastReceiver", "state=" + state);
        if (this.delegate == null) return;
        if (state == 0) {
            this.delegate.headphoneDisconnected();
        } else {
            this.delegate.headphoneConnected();
        }
    }
}
