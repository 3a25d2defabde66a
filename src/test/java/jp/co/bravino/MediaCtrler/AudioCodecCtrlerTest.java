package jp.co.bravino.MediaCtrler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import jp.co.bravino.SipService.RtpInfo;

/** The native codecs of a9sip: a tone through encode and decode, as RtpCtrler runs them. */
public class AudioCodecCtrlerTest {

    /**
     * Root mean square. Example: a sine of amplitude 8000 gives about 5657. An empty array would
     * give NaN.
     */
    private static double rms(short[] s) {
        double sum = 0;
        for (short v : s) {
            sum += (double) v * v;
        }
        return Math.sqrt(sum / s.length);
    }

    /** Runs 20 frames of a 440 Hz tone through the codec; returns the last frame in and out. */
    private static short[][] roundTrip(AudioCodecCtrler.CODEC_TYPE type, int[] maxLen) {
        AudioCodecCtrler codec = new AudioCodecCtrler(type);
        codec.codecInitialize();
        short[] in = new short[160], out = new short[160];
        // t runs on across frames, so the tone has no jump at frame borders.
        for (int f = 0, t = 0; f < 20; f++) {
            for (int i = 0; i < 160; i++, t++) {
                in[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000));
            }
            byte[] payload = new byte[328];   // as it arrives: padded to the receive buffer
            // maxLen[0] ends up holding the largest encoded length over the 20 frames.
            maxLen[0] = Math.max(maxLen[0], codec.codecEncode(in, payload, 160));
            codec.codecDecode(payload, out, payload.length);
        }
        codec.codecFinalize();
        return new short[][] {in, out};
    }

    @Test
    public void g711uKeepsEachSample() {
        int[] len = {0};
        short[][] io = roundTrip(AudioCodecCtrler.CODEC_TYPE.G711U, len);
        assertEquals(160, len[0]);
        for (int i = 0; i < 160; i++) {
            // The allowed error grows with the sample: 8000 may differ by up to 508, and 0 by up
            // to 8.
            assertTrue(io[0][i] + " -> " + io[1][i], Math.abs(io[0][i] - io[1][i]) <= Math.abs(io[0][i]) / 16 + 8);
        }
    }

    @Test
    public void speexCompressesAndKeepsTheTone() {
        int[] len = {0};
        short[][] io = roundTrip(AudioCodecCtrler.CODEC_TYPE.SPEEX, len);
        // Under 80 bytes is less than half of the 160 bytes that G.711 needs per frame.
        assertTrue("" + len[0], len[0] > 0 && len[0] < 80);
        // Compared by RMS rather than sample by sample, so a shifted waveform still passes.
        double ratio = rms(io[1]) / rms(io[0]);
        assertTrue("" + ratio, ratio > 0.6 && ratio < 1.4);
    }

    /** The packets that RtpCtrler sends are numbered on 16 bits: the 300th carries 300. */
    @Test
    public void rtpPacketsNumberedPast255() {
        RtpInfo rtp = new RtpInfo(AudioCodecCtrler.CODEC_TYPE.G711U);
        byte[] packet = null;
        for (int i = 0; i < 300; i++) {
            packet = rtp.getRtpPacket(new byte[160], 160, 160, AudioCodecCtrler.CODEC_TYPE.G711U, 0, false);
        }
        // 300 is above 255, so an 8-bit counter would have wrapped to 44.
        assertEquals(300, RtpInfo.getSeq(packet));
    }
}
