// Stand-in for org.webrtc (Google's WebRTC engine): it builds real SDP from its own state and
// sends no media. Only the members this app uses are present.
package org.webrtc;

public class AudioTrack {
    private final String id;
    private boolean enabled = true;

    AudioTrack(String id, AudioSource source) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public synchronized boolean enabled() {
        return enabled;
    }

    /**
     * A disabled track would send silence; the stand-in sends nothing either way.
     */
    public synchronized boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
