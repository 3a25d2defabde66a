package jp.garvafen.applabo.sipapptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Walks a corner from its launch URL as a user would: waits for each page, presses a button
 * once it is enabled, and reads the tones that reached the backend stand-in for its extension.
 */
public class CornerWalk {
    public final AppRunner runner;
    public final String exten;

    /**
     * Count of this extension's tones at construction; the backend's list keeps tones from earlier
     * walks.
     */
    private final int tonesBefore;

    public CornerWalk(String exten, String query) throws Exception {
        this.exten = exten;
        StandIns.startBackend();
        tonesBefore = allTones().size();
        // Clears refusal and wrong-password flags that earlier tests may have left set.
        StandIns.backend("/stub/config?rej_flg=0&wrong_pass=0");
        runner = new AppRunner(System.out).grantPermissions();
        // Swaps the extension into the launch URL, e.g. "2001" gives
        // "...&exten=2001&tran_url=...", then appends query.
        runner.start(new Intent(Intent.ACTION_VIEW, Uri.parse(LaunchActivityTest.CORNER
                .replace("exten=1001", "exten=" + exten) + query),
                RuntimeEnvironment.getApplication(), LaunchActivity.class));
    }

    /** Waits until the given page is in front. */
    public <T extends Activity> T on(Class<T> page) {
        return runner.runUntil(page, 15000);
    }

    /** Presses the button of the front page as soon as it is enabled and shown. */
    public CornerWalk press(int id) {
        // 300 tries of at least 50 ms each: 15 s or more before failing.
        for (int i = 0; i < 300; i++) {
            View v = runner.front() == null ? null : runner.front().findViewById(id);
            // Checks only the button's own flags, not those of its parents.
            if (v != null && v.isEnabled() && v.getVisibility() == View.VISIBLE) {
                v.performClick();
                // Gives the click 100 ms to take effect before returning.
                runner.run(100);
                return this;
            }
            runner.run(50);
        }
        throw new AssertionError("button not enabled on " + runner.front());
    }

    /** The tones that reached the backend for this extension since the walk began. */
    public List<String> tones() throws Exception {
        List<String> all = allTones();
        // Throws IndexOutOfBoundsException if the backend's list became shorter than at the start.
        return all.subList(tonesBefore, all.size());
    }

    private List<String> allTones() throws Exception {
        JSONObject dtmf = StandIns.backend("/stub/state").getJSONObject("dtmf");
        List<String> result = new ArrayList<>();
        // No tones for the extension yet gives an empty list.
        JSONArray a = dtmf.optJSONArray(exten);
        for (int i = 0; a != null && i < a.length(); i++) {
            result.add(a.getString(i));
        }
        return result;
    }

    /** Waits for the tones that the backend received, in order. */
    public void expectTones(String... expected) throws Exception {
        // Waits for at least as many tones as expected; an extra tone still fails the equality
        // check.
        for (int i = 0; i < 100 && tones().size() < expected.length; i++) {
            runner.run(100);
        }
        assertEquals(Arrays.asList(expected), tones());
    }

    /** The corner has ended: the top page opened and left for the tran_url page. */
    public void expectEnd() throws Exception {
        runner.runUntil(TopActivity.class, 20000);
        // openURL runs as an AsyncTask, queued behind the page's tone tasks and their waits
        for (int i = 0; i < 300 && runner.external.isEmpty(); i++) {
            runner.run(100);
        }
        // Only the first intent that left the app is checked; get(0) throws if none arrived in
        // about 30 s.
        assertTrue(runner.external.get(0).getData().toString().endsWith("/corner/tran"));
    }
}
