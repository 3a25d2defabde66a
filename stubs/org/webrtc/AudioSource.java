// Stand-in for org.webrtc (Google's WebRTC engine): it builds real SDP from its own state and
// sends no media. Only the members this app uses are present.
package org.webrtc;

/**
 * Microphone source. The stand-in captures nothing.
 */
public class AudioSource {
    AudioSource() {
    }
}
