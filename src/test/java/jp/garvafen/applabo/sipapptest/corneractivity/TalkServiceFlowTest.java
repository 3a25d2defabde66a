/*
 * Robolectric tests cover two single-page corner types, ts and wt. Each test presses buttons on
 * the one talk page, checks the tones in press order, and then presses the footer-left button to
 * leave.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.garvafen.applabo.sipapptest.CornerWalk;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.StandIns;

/** ts / o-ts and wt / o-wt: one talk page each, with its genre and pass buttons. */
@RunWith(RobolectricTestRunner.class)
public class TalkServiceFlowTest {
    private CornerWalk walk;

    @After
    public void endCalls() {
        StandIns.endCalls(walk == null ? null : walk.runner);
    }

    @Test
    public void tsSendsGenreAndPassTonesThenExits() throws Exception {
        walk = new CornerWalk("3001", "&type=ts&cti_code=21");
        walk.on(TS_01.class);
        // Three presses on one page are expected to send exactly the three tones listed below, in
        // the same order.
        walk.press(R.id.btnGenreLeft).press(R.id.btnGenreRight).press(R.id.btnFooterRight);
        walk.expectTones("1", "2", "p");
        walk.press(R.id.btnFooterLeft).expectEnd();
    }

    @Test
    public void wtSendsNextToneThenExits() throws Exception {
        walk = new CornerWalk("4096", "&type=wt");
        walk.on(WT_01.class);
        walk.press(R.id.btnFooterRight).press(R.id.btnFooterLeft);
        walk.expectEnd();
        walk.expectTones("s");
    }
}
