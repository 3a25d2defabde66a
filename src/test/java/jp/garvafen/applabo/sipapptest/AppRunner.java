/*
 * Each step idles the main looper for 50 ms of its clock, sleeps 50 ms of wall time, and then
 * plays the platform's part. It drains the services and activities the app queued on the shadow
 * application, tears down finishing activities, and makes the newest live activity the front. The
 * controllers list acts as the back stack, oldest first. front, fronts and lastToast change only
 * inside step. run and runUntil differ only in when they stop stepping.
 */
package jp.garvafen.applabo.sipapptest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app inside Robolectric as the platform would: starts the activities and services
 * that the app asks for, finishes the ones it closes, and runs the main looper in step with
 * real time so that the app's own threads and servers keep pace.
 */
public class AppRunner {
    /**
     * Simple names of each activity that became front, in order; the same class appears again if a
     * new instance of it comes to front.
     */
    public final List<String> fronts = new ArrayList<>();
    /**
     * Intents with no component, such as a VIEW of a web address, in the order launch met them.
     */
    public final List<Intent> external = new ArrayList<>();
    /**
     * launch appends, step removes finishing entries, and the last entry is the front.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity front;
    private CharSequence lastToast;

    public AppRunner(PrintStream out) {
        this.out = out;
    }

    /** Grants every permission of the manifest, as a user who allowed them. */
    public AppRunner grantPermissions() throws PackageManager.NameNotFoundException {
        // Reads the requested permissions from the app's own manifest, so a new uses-permission
        // entry is granted without changing this code.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        return this;
    }

    public AppRunner start(Intent intent) {
        launch(intent);
        return this;
    }

    /** Runs for about ms of real (and looper) time. */
    public AppRunner run(long ms) {
        // A do-while, so even 0 ms runs one step; each step costs at least 50 ms, so the real
        // length rounds up.
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
        return this;
    }

    /** Runs until the front activity is of the given class, or fails after ms. */
    public <T extends Activity> T runUntil(Class<T> cls, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The class is checked before the clock, so a front that already matches returns with no
        // step; a timeout is only noticed between steps.
        while (!cls.isInstance(front)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("front is " + name(front) + ", not " + cls.getSimpleName()
                        + "; fronts seen: " + fronts);
            }
            step();
        }
        return cls.cast(front);
    }

    /** Runs until the condition holds, or fails after ms. */
    public AppRunner runUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in " + ms + " ms; fronts seen: " + fronts);
            }
            step();
        }
        return this;
    }

    /**
     * Gives AudioRecord a microphone that, like a real one, hands out a 20 ms frame (of silence)
     * every 20 ms (Robolectric's returns at once); returns the count of its reads.
     */
    public static AtomicInteger pacedMicrophone() {
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Sleeps size/8 ms, eight shorts per millisecond: a 160-short read waits 20
                    // ms. The buffer is not written, and the full size is reported as read.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can see it; the read is
                    // still counted.
                    Thread.currentThread().interrupt();
                }
                reads.incrementAndGet();
                return size;
            }
        });
        return reads;
    }

    public Activity front() {
        return front;
    }

    private void step() {
        // Advancing the looper clock runs posted and delayed work due within 50 ms; the real sleep
        // then gives the app's own threads the same 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Intent next;
        // Queued services are created before queued activities are launched. Each loop drains
        // until the shadow queue is empty, including intents queued by the startups it runs.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            startService(next);
        }
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            launch(next);
        }
        // Iterates over a copy because finishing controllers are removed inside the loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(controllers)) {
            if (c.get().isFinishing()) {
                controllers.remove(c);
                // setup left the activity resumed, so it is paused and stopped before destroy.
                c.pause().stop().destroy();
            }
        }
        // When the top activity finishes, the one below it becomes front again in this same step.
        Activity top = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1).get();
        if (top != front) {
            front = top;
            if (top != null) {
                fronts.add(name(top));
                out.println("== front: " + name(top));
                report();
            }
        }
        // Only the latest toast is read, so of two toasts shown within one step, only the second
        // is printed.
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            out.println("   toast: " + toast);
        }
    }

    private void launch(Intent intent) {
        if (intent.getComponent() == null) {
            external.add(intent);
            out.println("== leaves the app: " + intent.getAction() + " " + intent.getData());
            return;
        }
        try {
            // asSubclass throws ClassCastException when the component is not an Activity; this is
            // not caught.
            Class<? extends Activity> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            // Added before setup, so an activity that setup starts lands above this one on the
            // stack.
            controllers.add(c);
            c.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Creates the service and delivers one start command with flags 0 and start id 1; each
            // intent builds a separate instance.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            out.println("   service started: " + cls.getSimpleName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the texts that the front activity and its latest dialog show. */
    public void report() {
        if (front != null) {
            for (String t : texts(front.getWindow().getDecorView())) {
                out.println("   text: " + t);
            }
        }
        // The latest dialog of the whole application, not only of front, is printed while it is
        // still showing.
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            for (String t : texts(d.getWindow().getDecorView())) {
                out.println("   dialog: " + t);
            }
        }
    }

    /**
     * Depth-first in child order, e.g. a title TextView before a Button placed after it.
     */
    public static List<String> texts(View v) {
        List<String> result = new ArrayList<>();
        collect(v, result);
        return result;
    }

    private static void collect(View v, List<String> result) {
        // An INVISIBLE or GONE view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews, so their labels and typed text are collected too.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            result.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), result);
            }
        }
    }

    private static String name(Activity a) {
        return a == null ? "none" : a.getClass().getSimpleName();
    }
}
