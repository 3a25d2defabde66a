/*
 * Checks where LaunchActivity sends each kind of start. A launcher start goes to DialActivity, and
 * a VIEW URL goes to TS_01 or Keypad_01. With no network it shows an exit dialog, and a corner the
 * backend turns away gets a reject dialog. Tests that use AppRunner keep it in the runner field,
 * so the @After hook can end a call left open.
 */
package jp.garvafen.applabo.sipapptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.garvafen.applabo.sipapptest.corneractivity.Keypad_01;
import jp.garvafen.applabo.sipapptest.corneractivity.TS_01;
import jp.garvafen.applabo.sipapptest.dialactivity.DialActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * tran_url and next_url are percent-encoded so each stays a single query value. CornerWalk
     * rewrites exten=1001 to its own extension, so that text must stay as it is.
     */
    static final String CORNER = "sipapptest://open?cti_code=21&exten=1001"
            + "&tran_url=https%3A%2F%2Fcorner.example%2Fcorner%2Ftran"
            + "&next_url=https%3A%2F%2Fcorner.example%2Fcorner%2Fnext%3Fsite%3D1";

    @BeforeClass
    public static void standIns() {
        StandIns.startBackend();
    }

    /**
     * query should start with & because CORNER already carries a query.
     */
    static Intent view(String query) {
        return new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class)
                .setAction(Intent.ACTION_VIEW).setData(Uri.parse(CORNER + query));
    }

    private AppRunner runner;

    @After
    public void endCalls() {
        StandIns.endCalls(runner);
    }

    static AppRunner runner() throws Exception {
        return new AppRunner(System.out).grantPermissions();
    }

    @Test
    public void launcherStartGoesToTheDialer() throws Exception {
        StandIns.backend("/stub/config?rej_flg=0");
        // Grants only these two, because this test builds the activity itself rather than through
        // AppRunner.grantPermissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_PHONE_STATE);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Built without AppRunner so the started activity stays in the shadow's queue, where
        // getNextStartedActivity can read it.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, main).setup().get();

        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(DialActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void viewUrlOfTypeTsOpensTs01() throws Exception {
        StandIns.backend("/stub/config?rej_flg=0");
        runner = runner();
        TS_01 ts = runner.start(view("&type=ts")).runUntil(TS_01.class, 5000);
        // The default of true makes this pass only when is_reject was put as false.
        assertEquals(false, ts.getIntent().getBooleanExtra("is_reject", true));
    }

    @Test
    public void keypadFlagOpensKeypad01() throws Exception {
        StandIns.backend("/stub/config?rej_flg=0");
        runner = runner();
        runner.start(view("&type=ts&keypad=1")).runUntil(Keypad_01.class, 5000);
    }

    /** No network at launch: the exit message for 4 s, then the app goes to the back and ends. */
    @Test
    public void noNetworkShowsTheExitMessageThenFinishes() throws Exception {
        runner = runner();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, view("&type=ts"))
                .setup().get();
        // The dialog must show as soon as setup returns, before the looper clock is advanced.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Five seconds of looper time covers the 4 s that the message stays up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(launch.isFinishing());
    }

    @Test
    public void turnedAwayAppShowsTheRejectDialogOnTheCornerScreen() throws Exception {
        // comment decodes from closed+today to the text checked below; url carries the same
        // encoded address as CORNER's tran_url.
        StandIns.backend("/stub/config?rej_flg=1&comment=closed+today&url=https%3A%2F%2Fcorner.example%2Fcorner%2Ftran");
        runner = runner();
        runner.start(view("&type=ts")).runUntil(TS_01.class, 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // texts walks the dialog's own window, so the comment must be in a visible TextView there.
        assertTrue(AppRunner.texts(dialog.getWindow().getDecorView()).contains("closed today"));
    }
}
