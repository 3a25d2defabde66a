package jp.garvafen.applabo.sipapptest;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;

import jp.co.bravino.Util.LogUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (build/start.sh): boots the app in Robolectric, starts LaunchActivity with
 * the VIEW URL of -Dstart.url (or a launcher start without it), runs it for -Dstart.seconds and
 * saves the last screen to -Dstart.png; -Dstart.log=true prints the app's log. Not part of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            // Sends Log output to stdout and turns on the app's LogUtil debug mode.
            ShadowLog.stream = System.out;
            LogUtil.setDebugMode(true);
        }
        StandIns.startAll();
        String url = System.getProperty("start.url", "");
        // Defaults to 10 seconds; a non-numeric value throws NumberFormatException before the app
        // starts.
        long seconds = Long.parseLong(System.getProperty("start.seconds", "10"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class);
        if (url.isEmpty()) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
        }
        System.out.println("== start: " + (url.isEmpty() ? "launcher" : url));
        AppRunner runner = new AppRunner(System.out).grantPermissions();
        try {
            runner.start(intent).run(seconds * 1000);
            System.out.println("== after " + seconds + " s, fronts: " + runner.fronts);
        } catch (Throwable e) {
            System.out.println("== stopped on: " + e);
            System.out.println("== fronts: " + runner.fronts);
        }
        runner.report();
        Activity front = runner.front();
        if (front != null) {
            String png = System.getProperty("start.png", "target/last-screen.png");
            View v = front.getWindow().getDecorView();
            // A view with no layout has size 0, which createBitmap rejects, so each side is at
            // least 1 pixel.
            Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            try (FileOutputStream out = new FileOutputStream(png)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved " + png);
        }
    }
}
