/*
 * Robolectric tests walk the pf-ts, o-pf-ts and pf-sep corner types. Each test builds a CornerWalk
 * from a number and a URL query suffix. It presses buttons by resource id, names the page class it
 * expects next, and finally compares the sent tones with expectTones. The walk field is shared
 * with the @After hook, which passes StandIns.endCalls the walk's runner, or null if no walk was
 * built. The pf-sep tests first call recordGuidance, so each MediaPlayer created afterwards is
 * kept in players and can be compared by data source with raw resource URIs.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bradarex.apprtc.SingletonWebRTCFlow;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.garvafen.applabo.sipapptest.CornerWalk;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.StandIns;

/** pf-ts, o-pf-ts and pf-sep: the profile playing page, the calling page and the reconnect page. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFlowTest {
    private CornerWalk walk;
    /**
     * Filled only by the create listener that recordGuidance installs, so it stays empty in tests
     * that never call it.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @After
    public void endCalls() {
        // walk is still null when a test failed before assigning it, so the null check passes null
        // instead of throwing from the hook.
        StandIns.endCalls(walk == null ? null : walk.runner);
    }

    @Test
    public void pfTsPlaysCallsCancelsAndRingsOff() throws Exception {
        walk = new CornerWalk("4091", "&type=pf-ts");
        walk.on(PF_ts_01.class);
        walk.press(R.id.btnMiddle).press(R.id.btnLower).press(R.id.btnFooterRight).press(R.id.btnUpper);
        walk.on(PF_ts_02.class);
        walk.press(R.id.btnMiddle).on(PF_ts_01.class);
        walk.press(R.id.btnUpper).on(PF_ts_02.class);
        walk.press(R.id.btnLower).expectEnd();
        walk.expectTones("6s6", "s", "s", "7s7", "s7s7s7", "kk", "7s7", "s7s7s7", "33");
    }

    @Test
    public void pfTsNextEndsTheCornerOnceThePlaysAreUsedUp() throws Exception {
        // The query sets play_cnt=2 and end_show_time=5, and the test presses the footer-right
        // button twice.
        walk = new CornerWalk("4092", "&type=pf-ts&play_cnt=2&end_show_time=5");
        walk.on(PF_ts_01.class);
        walk.press(R.id.btnFooterRight).press(R.id.btnFooterRight);
        walk.runner.run(1500);
        // After 1500 ms of simulated time the first page must still be in front, so the corner is
        // expected to end only after a delay.
        assertTrue(walk.runner.front() instanceof PF_ts_01);
        walk.expectEnd();
        // The two presses together are expected to give only this one tone.
        walk.expectTones("s");
    }

    @Test
    public void oPfTsPlaysCallsAndRingsOff() throws Exception {
        walk = new CornerWalk("4093", "&type=o-pf-ts");
        walk.on(o_PF_ts_01.class);
        walk.press(R.id.btnMiddle).press(R.id.btnLower).press(R.id.btnFooterRight).press(R.id.btnUpper);
        walk.on(o_PF_ts_02.class);
        walk.press(R.id.btnLower).expectEnd();
        walk.expectTones("8s8", "s", "s", "7s7", "s7s7s7", "33");
    }

    @Test
    public void pfSepReconnectsWhilePlaysAreLeftThenEndsWhenUsedUp() throws Exception {
        recordGuidance();
        walk = new CornerWalk("4094", "&type=pf-sep");
        walk.on(PF_ts_sep_01.class);
        walk.press(R.id.btnMiddle).press(R.id.btnUpper).on(PF_ts_sep_02.class);
        walk.press(R.id.btnMiddle).on(PF_ts_sep_03.class);
        walk.on(PF_ts_sep_01.class);
        // After the walk comes back to the first pf-sep page, the shared WebRTC flow must report a
        // call in progress again.
        assertTrue(SingletonWebRTCFlow.sharedInstance().isTalking());
        walk.press(R.id.btnFooterRight).on(PF_ts_sep_03.class);
        awaitReconnectLog("次の接続情報がありません。\n終了します。");
        walk.expectEnd();
        walk.expectTones("8s8", "7s7", "s7s7s7");
        // The reconnect page is shown twice in this test, and exactly two guidance sources are
        // expected, with sep_00_01 first.
        assertEquals(List.of(raw(R.raw.sep_00_01), raw(R.raw.sep_00_02)), guidance());
    }

    @Test
    public void pfSepReconnectEndsWhenTheBackendHasNoPlaysLeft() throws Exception {
        StandIns.backend("/stub/config?play_cnt=2");
        try {
            recordGuidance();
            walk = new CornerWalk("4095", "&type=pf-sep");
            walk.on(PF_ts_sep_01.class);
            walk.press(R.id.btnFooterRight).on(PF_ts_sep_03.class);
            awaitReconnectLog("メッセージは以上となります。\nアプリケーションを終了します");
            walk.expectEnd();
            // No tones at all are expected on this path.
            walk.expectTones();
            assertEquals(List.of(raw(R.raw.sep_00_02)), guidance());
        } finally {
            StandIns.backend("/stub/config?play_cnt=3");
        }
    }

    /** Exit pressed on the reconnect page while its guidance plays: no reconnect follows. */
    @Test
    public void pfSepExitDuringTheReconnectGuidanceEndsTheCorner() throws Exception {
        recordGuidance();
        walk = new CornerWalk("4097", "&type=pf-sep");
        walk.on(PF_ts_sep_01.class);
        walk.press(R.id.btnFooterRight).on(PF_ts_sep_03.class);
        // The loop waits at most 20 × 50 ms = 1 s of simulated time for the first MediaPlayer to
        // be created. This means Exit is pressed once the guidance has started being set up.
        for (int i = 0; i < 20 && players.isEmpty(); i++) {
            walk.runner.run(50);
        }
        walk.press(R.id.btnTopMenu).expectEnd();
        walk.runner.run(3000);
        List<String> fronts = walk.runner.fronts;
        // Only page names recorded after the last time PF_ts_sep_03 came to the front are checked.
        // If it never came to the front, lastIndexOf gives -1 and subList throws, which fails the
        // test.
        assertFalse(fronts.toString(), fronts.subList(fronts.lastIndexOf("PF_ts_sep_03"), fronts.size())
                .contains("PF_ts_sep_01"));
    }

    /** Lets MediaPlayer take any sound and keeps each one, to see the reconnect page's guidance. */
    private void recordGuidance() {
        // Every source is reported as 1000 ms long with no preparation delay, whatever its URI.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private List<DataSource> guidance() {
        return players.stream().map(ShadowMediaPlayer::getDataSource).collect(Collectors.toList());
    }

    private static DataSource raw(int id) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(
                "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + id));
    }

    private void awaitReconnectLog(String text) {
        // The log view is looked up once, on whatever page is in front at call time, so the
        // reconnect page must already be showing.
        TextView log = walk.runner.front().findViewById(R.id.textReConnectLog);
        // The loop polls for up to 100 × 100 ms = 10 s of simulated time. If the text never
        // matches, the assertion that follows reports the last text seen.
        for (int i = 0; i < 100 && !log.getText().toString().equals(text); i++) {
            walk.runner.run(100);
        }
        assertEquals(text, log.getText().toString());
    }
}
