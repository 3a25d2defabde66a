/*
 * Drives branches of the corner pages under Robolectric: the settings Cancel, horizontal flicks
 * between MB pages, and the reject dialog. The dialog appears when the backend config sets
 * rej_flg. Each test keeps its AppRunner in runner so that @After can end that runner's calls.
 * launchRejected raises the shared backend's reject flag only around the launch and always resets
 * it in a finally block. The dialog tests then follow the dialog's OK and close buttons.
 */
package jp.garvafen.applabo.sipapptest.corneractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.garvafen.applabo.sipapptest.AppRunner;
import jp.garvafen.applabo.sipapptest.CornerWalk;
import jp.garvafen.applabo.sipapptest.LaunchActivity;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.StandIns;
import jp.garvafen.applabo.sipapptest.TopActivity;

/** Flicks between pages, and the reject dialog that the backend's rej_flg brings up. */
@RunWith(RobolectricTestRunner.class)
public class CornerBranchTest {
    /**
     * The URL the backend is told to send with the rejection; pressing OK must open exactly this
     * URL outside the app.
     */
    private static final String REJECT_URL = "https://corner.example/corner/closed";
    /**
     * Set by each test, before anything can fail, so endCalls has the runner whose calls it ends.
     */
    private AppRunner runner;

    @After
    public void endCalls() {
        StandIns.endCalls(runner);
    }

    /** The settings panel's Cancel puts the volume slider back at its saved value. */
    @Test
    public void settingsCancelPutsTheSavedVolumeBack() throws Exception {
        CornerWalk walk = new CornerWalk("3002", "&type=ts&cti_code=21");
        runner = walk.runner;
        TS_01 page = walk.on(TS_01.class);
        walk.press(R.id.btnShowSettings);
        SeekBar volume = page.findViewById(R.id.seekBarSettingsAudioVolume);
        // Keeps the value before the change; raising it by 2 gives Cancel something to undo.
        int saved = volume.getProgress();
        volume.setProgress(saved + 2);
        walk.press(R.id.btnCancelSettings);
        assertEquals(saved, volume.getProgress());
    }

    @Test
    public void flickGoesForwardAndBackWherePageAllows() throws Exception {
        CornerWalk walk = new CornerWalk("5004", "&type=mb");
        runner = walk.runner;
        MB_01 first = walk.on(MB_01.class);
        // dx 200 is a rightward flick, "back", which MB_01 ignores. After 2.5 s of app time the
        // same activity instance must still be in front.
        flick(first, 200);           // back: MB_01 allows forward only
        runner.run(2500);
        assertSame(first, runner.front());
        // dx -200 moves the finger left, "forward", which leads to MB_03.
        flick(first, -200);          // forward
        MB_03 recording = walk.on(MB_03.class);
        flick(recording, 200);       // back
        walk.on(MB_01.class);
        walk.expectTones();
    }

    @Test
    public void rejectDialogOkLeavesForItsUrl() throws Exception {
        launchRejected("5005");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog text is the comment parameter "Closed+today", decoded.
        assertEquals("Closed today",
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.positive_button).performClick();
        // After OK the app returns to TopActivity. The loop then allows up to 100 × 100 ms for an
        // intent to leave the app.
        runner.runUntil(TopActivity.class, 20000);
        for (int i = 0; i < 100 && runner.external.isEmpty(); i++) {
            runner.run(100);
        }
        assertEquals(REJECT_URL, runner.external.get(0).getData().toString());
    }

    @Test
    public void rejectDialogClosedIsNotShownAgain() throws Exception {
        MB_01 page = launchRejected("5006");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Uses the close button rather than OK, so the page stays open with the dialog dismissed.
        dialog.findViewById(R.id.close_button).performClick();
        runner.run(500);
        assertFalse(dialog.isShowing());
        page.recreate();            // the same page made anew, with the same launch extras
        // Waits up to 50 × 100 ms for the recreated MB_01 instance to replace the old one in
        // front.
        for (int i = 0; i < 50 && runner.front() == page; i++) {
            runner.run(100);
        }
        assertTrue(runner.front() instanceof MB_01 && runner.front() != page);
        runner.run(1000);
        // The latest dialog is still the closed one, so the new instance showed no second dialog
        // despite is_reject.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertFalse(dialog.isShowing());
    }

    /** Launches the mb corner while the backend turns the app away; returns its first page. */
    private MB_01 launchRejected(String exten) throws Exception {
        StandIns.startBackend();
        // Permissions are granted up front so that the launch runs through without permission
        // prompts.
        runner = new AppRunner(System.out).grantPermissions();
        // Warms the platform up first, so that the flag is up only for the moment the launch
        // takes: the backend is shared, and the flag would turn other launches away too.
        Robolectric.buildActivity(TopActivity.class).create().destroy();
        try {
            // The URL is encoded so its ':' and '/' stay inside the url parameter of the config
            // request.
            StandIns.backend("/stub/config?rej_flg=1&comment=Closed+today&url=" + Uri.encode(REJECT_URL));
            // The deep link to LaunchActivity carries type=mb, the extension and an encoded
            // tran_url.
            runner.start(new Intent(Intent.ACTION_VIEW, Uri.parse("sipapptest://open?type=mb&exten="
                    + exten + "&tran_url=" + Uri.encode("https://corner.example/corner/tran")),
                    RuntimeEnvironment.getApplication(), LaunchActivity.class));
        } finally {
            // Runs even if start throws, so the shared backend never keeps turning later launches
            // away.
            StandIns.backend("/stub/config?rej_flg=0&comment=&url=");
        }
        MB_01 page = runner.runUntil(MB_01.class, 15000);
        // The rejection reaches MB_01 as the is_reject extra, which decides whether the dialog is
        // shown.
        assertTrue(page.getIntent().getBooleanExtra("is_reject", false));
        // Allows up to 5 s for the dialog to appear before asserting that it shows.
        for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
            runner.run(100);
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return page;
    }

    /** A quick horizontal swipe along the title (dx > 0: finger moves right, "back"). */
    private void flick(Activity page, float dx) {
        View title = page.findViewById(R.id.textViewTitle);
        int[] at = new int[2];
        title.getLocationInWindow(at);
        float y = at[1] + title.getHeight() / 2f;
        // The start point keeps the stroke on screen. With dx 200 the finger moves from 20 to 220,
        // and with dx -200 from 300 to 100.
        float x = dx > 0 ? 20 : 300;
        long t = SystemClock.uptimeMillis();
        // Five events 10 ms apart: DOWN at i = 0, MOVE at 1 to 3, UP at 4, each a quarter of dx
        // further. Over 40 ms this makes a fast flick.
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // All events share the down time t, while event times step by 10 ms; the meta state is
            // 0.
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, x + dx * i / 4, y, 0);
            page.dispatchTouchEvent(e);
            // Each event goes back to MotionEvent's pool once the page has handled it.
            e.recycle();
        }
        runner.run(100);
    }
}
