// Stand-in for org.webrtc (Google's WebRTC engine): it builds real SDP from its own state and
// sends no media. Only the members this app uses are present.
package org.webrtc;

public class StatsReport {
    public final String id;
    public final String type;
    public final double timestamp;

    public StatsReport(String id, String type, double timestamp) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
    }
}
