package jp.garvafen.applabo.sipapptest.dialactivity;

import android.content.Intent;
import android.widget.Button;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.applabo.sipapptest.AppRunner;
import jp.garvafen.applabo.sipapptest.LaunchActivity;
import jp.garvafen.applabo.sipapptest.R;
import jp.garvafen.applabo.sipapptest.StandIns;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
    @BeforeClass
    public static void standIns() {
        StandIns.startAll();
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out; LogUtil.setDebugMode(true);
        AppRunner runner = new AppRunner(System.out).grantPermissions();
        runner.start(new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        DialActivity dial = runner.runUntil(DialActivity.class, 5000);
        runner.run(2000);
        Button call = dial.findViewById(R.id.btnCurrent);
        System.out.println("== call enabled " + call.isEnabled() + " " + StandIns.sip("state"));
        dial.findViewById(R.id.btnOne).performClick();
        dial.findViewById(R.id.btnTwo).performClick();
        call.performClick();
        runner.run(4000);
        runner.report();
        System.out.println("== " + StandIns.sip("state"));
        if (runner.front() instanceof TalkingActivity) {
            runner.front().findViewById(R.id.btnTopMenu).performClick();
            runner.run(2000);
        }
        System.out.println("== " + StandIns.sip("state"));
    }
}
