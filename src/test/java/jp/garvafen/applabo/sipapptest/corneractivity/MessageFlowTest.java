/*
 * Walks the message flows of the pf-den and mb corners: record, forward, pick the forwarding hour,
 * confirm, then leave. Each step presses a button and waits for the named page. The expected tones
 * then check what the flow sent, with the picked hour placed into the list. The pf-den flow is
 * left through its footer, then run for another 15 s to show that it does not return to its first
 * page. The mb flow ends the call on its own.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.garvafen.applabo.sipapptest.CornerWalk;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.StandIns;

/** pf-den and mb: record a message, forward it, pick the forwarding hour, confirm, leave. */
@RunWith(RobolectricTestRunner.class)
public class MessageFlowTest {
    private CornerWalk walk;

    @After
    public void endCalls() {
        // walk stays null if the CornerWalk constructor throws, so no runner is passed then.
        StandIns.endCalls(walk == null ? null : walk.runner);
    }

    @Test
    public void pfDenRecordsForwardsAtChosenHourThenExits() throws Exception {
        walk = new CornerWalk("5001", "&type=pf-den");
        walk.on(PF_den_01.class);
        walk.press(R.id.btnUpper).on(PF_den_02.class);
        walk.press(R.id.btnMiddle).on(PF_den_03.class);
        walk.press(R.id.btnUpper).on(PF_den_04.class);
        walk.press(R.id.btnMiddle).on(PF_den_ok.class);
        walk.press(R.id.btnOK).on(PF_den_05.class);
        String hour = pickedHour();
        walk.press(R.id.btnDecide).on(PF_den_again.class);
        walk.press(R.id.btnOK).on(PF_den_06.class);
        // The hour shown is placed into the expected tones; for example, "14" is expected as
        // "14s".
        walk.expectTones("8s8", "s5", "5s", "1s", "1", hour + "s", "1");
        walk.press(R.id.btnFooterLeft).expectEnd();
        // Gives the app 15 s of run time after leaving, long enough for a scheduled return to
        // PF_den_01 to show up in fronts.
        walk.runner.run(15000);   // PF_den_06's return to the first page is not due once it is left
        List<String> fronts = walk.runner.fronts;
        // Checks only the fronts from the first PF_den_06 onward. If PF_den_06 never came to the
        // front, indexOf gives -1 and subList throws.
        assertFalse(fronts.toString(),
                fronts.subList(fronts.indexOf("PF_den_06"), fronts.size()).contains("PF_den_01"));
    }

    @Test
    public void mbRecordsForwardsAtChosenHourThenEndsByItself() throws Exception {
        walk = new CornerWalk("5002", "&type=mb");
        walk.on(MB_01.class);
        walk.press(R.id.btnUpper).on(MB_03.class);
        walk.press(R.id.btnMiddle).on(MB_04.class);
        walk.press(R.id.btnUpper).on(MB_05.class);
        walk.press(R.id.btnMiddle).on(MB_ok.class);
        walk.press(R.id.btnOK).on(MB_06.class);
        String hour = pickedHour();
        walk.press(R.id.btnDecide).on(MB_again.class);
        walk.press(R.id.btnOK).on(MB_07.class);
        walk.expectTones("8s8", "s5", "5s", "1s", "1", hour + "s", "1");
        // The mb flow sends no exit press here; expectEnd waits for the call to end on its own.
        walk.expectEnd();
    }

    /** Opens the hour picker and closes it again; returns the hour it shows (an hour from now). */
    private String pickedHour() {
        // The first press opens the hour picker and the second closes it, leaving the chosen hour
        // on the label.
        walk.press(R.id.btnSetTran).press(R.id.btnSetTran);
        String shown = ((TextView) walk.runner.front().findViewById(R.id.textTranTime))
                .getText().toString();
        // The label must be the picker's value as two digits plus 時: a value of 9 gives "09時", and
        // substring(0, 2) returns "09".
        assertEquals(String.format("%02d時",
                ((NumberPicker) walk.runner.front().findViewById(R.id.numPickerTranTime)).getValue()),
                shown);
        return shown.substring(0, 2);
    }
}
