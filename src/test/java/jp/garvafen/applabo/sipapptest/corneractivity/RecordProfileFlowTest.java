/*
 * Robolectric tests walk the rpf, o-rpf and pf-mei corner types page by page, pressing buttons by
 * id, naming the page expected next and comparing the tones sent. decideHour reads the hour page's
 * label at run time, so the expected tone lists hold whatever hour the page starts with. Both
 * pf-mei timing tests set end_show_time=15 and run 9 s of simulated time. They then check that the
 * page is still in front before calling expectEnd. The @After hook passes the walk's runner, or
 * null if none was built, to StandIns.endCalls.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.garvafen.applabo.sipapptest.CornerWalk;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.StandIns;

/** rpf, o-rpf and pf-mei: record a message, confirm it, set the transfer hour, finish. */
@RunWith(RobolectricTestRunner.class)
public class RecordProfileFlowTest {
    private CornerWalk walk;

    @After
    public void endCalls() {
        StandIns.endCalls(walk == null ? null : walk.runner);
    }

    /** Presses decide on the hour page and returns the tone it sends: the shown hour and "#". */
    private String decideHour() {
        // The label is read before the decide press, because that press may change the front page
        // the lookup goes through. A label of "9時" gives "9", and the method returns "9s".
        String hour = ((TextView) walk.runner.front().findViewById(R.id.textTranTime)).getText()
                .toString().replace("時", "");
        walk.press(R.id.btnDecide);
        return hour + "s";
    }

    @Test
    public void rpfRecordsConfirmsSetsHourAndExits() throws Exception {
        walk = new CornerWalk("6041", "&type=rpf");
        walk.on(RPF_01.class);
        walk.press(R.id.btnMiddle).on(RPF_02.class);
        walk.press(R.id.btnUpper).on(RPF_04.class);
        // The hour is captured here so the expected tone list below does not depend on the page's
        // starting hour.
        String hour = decideHour();
        walk.on(RPF_again.class);
        walk.press(R.id.btnOK).on(RPF_05.class);
        walk.expectTones("s5", "5ss11ss", hour, "1");
        walk.press(R.id.btnFooterLeft).expectEnd();
    }

    @Test
    public void oRpfRecordsConfirmsSetsHourAndExits() throws Exception {
        walk = new CornerWalk("6042", "&type=o-rpf");
        walk.on(o_RPF_01.class);
        walk.press(R.id.btnMiddle).on(o_RPF_02.class);
        walk.press(R.id.btnUpper).on(o_RPF_ok.class);
        walk.press(R.id.btnOK).on(o_RPF_04.class);
        String hour = decideHour();
        walk.on(o_RPF_again.class);
        walk.press(R.id.btnOK).on(o_RPF_06.class);
        walk.expectTones("s", "ss", "1", hour, "1");
        walk.press(R.id.btnFooterLeft).expectEnd();
    }

    @Test
    public void pfMeiCallsLeavesMessageForwardsAndExits() throws Exception {
        walk = new CornerWalk("6043", "&type=pf-mei");
        walk.on(PF_mei_01.class);
        walk.press(R.id.btnBtn1).on(PF_mei_02.class);
        walk.press(R.id.btnLower).on(PF_mei_03.class);
        walk.press(R.id.btnMiddle).on(PF_mei_04.class);
        walk.press(R.id.btnUpper).on(PF_mei_05.class);
        walk.press(R.id.btnMiddle).on(PF_mei_ok.class);
        walk.press(R.id.btnOK).on(PF_mei_06.class);
        String hour = decideHour();
        walk.on(PF_mei_again.class);
        walk.press(R.id.btnOK).on(PF_mei_07.class);
        walk.expectTones("7s7", "11", "s5", "5s", "1s", "1", hour, "1");
        walk.press(R.id.btnFooterLeft).expectEnd();
    }

    /** Ring-off waits end_show_time from the URL (past the default 5 s), then leaves. */
    @Test
    public void pfMeiRingOffLeavesAfterEndShowTime() throws Exception {
        walk = new CornerWalk("6044", "&type=pf-mei&end_show_time=15");
        walk.on(PF_mei_01.class);
        walk.press(R.id.btnBtn1).on(PF_mei_02.class);
        // press returns the walk, so its runner advances 9000 ms right after the press. That span
        // lies past the 5 s default and short of the 15 s in the URL.
        walk.press(R.id.btnMiddle).runner.run(9000);
        // PF_mei_02 still being in front after 9 s shows the URL's end_show_time, not the default,
        // is in effect.
        assertTrue(walk.runner.front() instanceof PF_mei_02);
        walk.expectTones("7s7", "33");
        walk.expectEnd();
    }

    /** Not forwarding goes to the end page, which leaves by itself after end_show_time. */
    @Test
    public void pfMeiEndPageLeavesAfterEndShowTime() throws Exception {
        walk = new CornerWalk("6045", "&type=pf-mei&end_show_time=15");
        walk.on(PF_mei_01.class);
        walk.press(R.id.btnBtn2).on(PF_mei_03.class);
        walk.press(R.id.btnMiddle).on(PF_mei_04.class);
        walk.press(R.id.btnUpper).on(PF_mei_05.class);
        // The lower button on PF_mei_05 leads straight to PF_mei_07, skipping the confirm and hour
        // pages the forwarding test goes through.
        walk.press(R.id.btnLower).on(PF_mei_07.class);
        // 9 s is short of the 15 s end_show_time, so PF_mei_07 must still be in front.
        walk.runner.run(9000);
        assertTrue(walk.runner.front() instanceof PF_mei_07);
        walk.expectTones("8s8", "s5", "5s", "ss");
        walk.expectEnd();
    }
}
