// Stand-in for org.webrtc (Google's WebRTC engine): it builds real SDP from its own state and
// sends no media. Only the members this app uses are present.
package org.webrtc;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Offering side only: createOffer builds an audio offer, setLocalDescription gathers host
 * candidates on one bound UDP port, and setRemoteDescription accepts the answer to that offer.
 * Observers are called on the calling thread. STUN servers are not contacted, so only host
 * candidates are gathered, and no connectivity checks or media follow.
 */
public class PeerConnection {
    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public interface Observer {
        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);
    }

    private static final String AUDIO_MID = "audio";
    private static final String ICE_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final SecureRandom random = new SecureRandom();

    private final Observer observer;
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 1;
    private final String iceUfrag = randomString(4);
    private final String icePwd = randomString(24);
    private final String fingerprint = randomFingerprint();
    private final long ssrc = random.nextInt() & 0xffffffffL;
    private final String cname = randomString(16).replace('+', 'x').replace('/', 'y');

    private AudioTrack audioTrack;
    private String streamId;
    private SessionDescription remoteDescription;
    private boolean haveLocalOffer;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private DatagramSocket socket;
    private boolean closed;

    PeerConnection(List<IceServer> iceServers, Observer observer) {
        this.observer = observer;
    }

    /**
     * This method returns nothing and replaces any earlier track in this stub, while WebRTC
     * returns an RtpSender and adds each track as its own sender.
     */
    public synchronized void addTrack(AudioTrack track, List<String> streamIds) {
        audioTrack = track;
        streamId = streamIds.isEmpty() ? "-" : streamIds.get(0);
    }

    /**
     * The constraints argument is ignored in this stub, while WebRTC reads offer constraints such
     * as OfferToReceiveAudio.
     */
    public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            sdpObserver.onCreateFailure("PeerConnection is closed.");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildOffer()));
    }

    public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) {
            sdpObserver.onSetFailure("PeerConnection is closed.");
            return;
        }
        if (sdp.type != SessionDescription.Type.OFFER) {
            sdpObserver.onSetFailure("Only a local offer is supported, got " + sdp.type.canonicalForm());
            return;
        }
        haveLocalOffer = true;
        sdpObserver.onSetSuccess();
        gatherCandidates();
    }

    public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) {
            sdpObserver.onSetFailure("PeerConnection is closed.");
        } else if (sdp.type != SessionDescription.Type.ANSWER) {
            sdpObserver.onSetFailure("Only an answer is supported, got " + sdp.type.canonicalForm());
        } else if (!haveLocalOffer) {
            sdpObserver.onSetFailure("Called in wrong state: no local offer");
        } else if (sdp.description == null || !sdp.description.contains("m=audio")) {
            sdpObserver.onSetFailure("The answer has no audio section (m=audio)");
        } else {
            remoteDescription = sdp;
            haveLocalOffer = false;
            sdpObserver.onSetSuccess();
        }
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Closes the connection and releases its UDP port.
     */
    public synchronized void dispose() {
        closed = true;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private String buildOffer() {
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + (sessionVersion++) + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        line(sdp, "a=group:BUNDLE " + AUDIO_MID);
        line(sdp, "m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8 101");
        line(sdp, "c=IN IP4 0.0.0.0");
        line(sdp, "a=rtcp:9 IN IP4 0.0.0.0");
        line(sdp, "a=ice-ufrag:" + iceUfrag);
        line(sdp, "a=ice-pwd:" + icePwd);
        line(sdp, "a=fingerprint:sha-256 " + fingerprint);
        line(sdp, "a=setup:actpass");
        line(sdp, "a=mid:" + AUDIO_MID);
        line(sdp, audioTrack != null ? "a=sendrecv" : "a=recvonly");
        line(sdp, "a=rtcp-mux");
        line(sdp, "a=rtpmap:111 opus/48000/2");
        line(sdp, "a=fmtp:111 minptime=10;useinbandfec=1");
        line(sdp, "a=rtpmap:0 PCMU/8000");
        line(sdp, "a=rtpmap:8 PCMA/8000");
        line(sdp, "a=rtpmap:101 telephone-event/8000");
        if (audioTrack != null) {
            line(sdp, "a=ssrc:" + ssrc + " cname:" + cname);
            line(sdp, "a=ssrc:" + ssrc + " msid:" + streamId + " " + audioTrack.id());
        }
        return sdp.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }

    /**
     * Gathers once per connection: one UDP socket bound on all interfaces, announced as a host
     * candidate for each usable IPv4 address.
     */
    private void gatherCandidates() {
        if (iceGatheringState != IceGatheringState.NEW) {
            return;
        }
        iceGatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(iceGatheringState);

        try {
            // In this stub every candidate shares this one socket, while WebRTC binds a separate
            // socket for each network it gathers on.
            socket = new DatagramSocket(0);
            int port = socket.getLocalPort();
            List<String> addresses = hostAddresses();
            for (int i = 0; i < addresses.size(); i++) {
                String address = addresses.get(i);
                CRC32 crc = new CRC32();
                crc.update(("host" + address + "udp").getBytes());
                // RFC 8445 priority: host type preference 126, component 1
                long priority = (126L << 24) | ((long) (65535 - i) << 8) | (256 - 1);
                String candidate = String.format(Locale.US, "candidate:%d 1 udp %d %s %d typ host",
                        crc.getValue(), priority, address, port);
                observer.onIceCandidate(new IceCandidate(AUDIO_MID, 0, candidate));
            }
        } catch (SocketException e) {
            // Without a socket there is nothing to announce; gathering still completes.
        }

        iceGatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(iceGatheringState);
    }

    private static List<String> hostAddresses() {
        List<String> addresses = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                    if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                        continue;
                    }
                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()
                                && !address.isLinkLocalAddress()) {
                            addresses.add(address.getHostAddress());
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // Fall through to loopback.
        }
        if (addresses.isEmpty()) {
            addresses.add("127.0.0.1");
        }
        return addresses;
    }

    private static String randomString(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(ICE_CHARS.charAt(random.nextInt(ICE_CHARS.length())));
        }
        return builder.toString();
    }

    private static String randomFingerprint() {
        // The fingerprint here hashes random bytes, while WebRTC fingerprints the DTLS certificate
        // it generates, so no certificate matches this one.
        byte[] certificate = new byte[256];
        random.nextBytes(certificate);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                if (builder.length() > 0) {
                    builder.append(':');
                }
                builder.append(String.format(Locale.US, "%02X", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
