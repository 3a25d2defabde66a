/*
 * Checks that the application Robolectric builds from the manifest is the object
 * AppDelegate.sharedManager returns, which shows that the manifest's application class is
 * AppDelegate and that its onCreate ran.
 */
package jp.garvafen.applabo.sipapptest;

import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDelegateTest {

    @Test
    public void manifestApplicationIsAppDelegateAndItsOnCreateRan() {
        // Robolectric has already created this application and run its onCreate before the test
        // body starts.
        Application app = RuntimeEnvironment.getApplication();
        // onCreate stores the real application as the shared instance
        assertSame(app, AppDelegate.sharedManager());
    }
}
