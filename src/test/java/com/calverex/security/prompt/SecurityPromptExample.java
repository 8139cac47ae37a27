/*
 * Runs the prompt by hand against a cloud at the URL given on the command line. It initialises the
 * component, opens a first activity, then idles the main looper until an alert dialog shows or 10
 * s pass, and prints the dialog's message or that none showed.
 */
package com.calverex.security.prompt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part only: the component framework's init, the app's first screen, and the main
 * looper. Run: mvn -q test -Dtest=SecurityPromptExample -Dcalverex.api.url=http://127.0.0.1:PORT/
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityPromptExample {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        new SecurityPromptImpl().init(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        AlertDialog dialog = null;
        // Sleeping gives the request time to complete off the main thread. Idling then runs what
        // it posted, since main-looper tasks run here only when the looper is idled.
        for (long end = System.currentTimeMillis() + 10_000; null == dialog && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        System.out.println(null == dialog ? "No dialog showed." : "Dialog: " + shadowOf(dialog).getMessage());
        // Keeps the looper turning for another 11 s, so that work posted later still runs and its
        // log lines print before the test ends.
        for (long end = System.currentTimeMillis() + 11_000; System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
