// Stand-in for org.webrtc (Google's WebRTC engine): it builds real SDP from its own state and
// sends no media. Only the members this app uses are present.
package org.webrtc;

public interface EglBase {
    interface Context {
    }
}
