/*
 * Checks the security prompt against a local HTTP server that plays the cloud. cloud() gives the
 * server one fixed answer and points calverex.api.url at it, startApp() runs init and opens an
 * activity, and await() or settle() idle the main looper before asserting. The two keys are read
 * and written directly, to seed and to check the stored hour and text.
 */
package com.calverex.security.prompt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.os.Process;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SecurityPromptImplTest {

    private static final String KEY_PROMPT_TIME = "thing_security_prompt_key";
    private static final String KEY_PROMPT_MESSAGE = "thing_security_prompt_message";
    /**
     * A refusal: the envelope's success is true but result.success is false. The two validateMsg
     * pieces are expected joined with nothing added, giving "Not validated. Call us."
     */
    private static final String REFUSAL = "{\"success\":true,\"result\":{\"success\":false,\"validateMsg\":[\"Not validated. \",\"Call us.\"]}}";

    private final Application application = RuntimeEnvironment.getApplication();
    private final PreferencesManager preferences = new PreferencesManager(application);
    /**
     * Incremented by the server's handler, which runs off the test thread, so a test can tell
     * whether the prompt asked the cloud at all.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @After
    public void stopCloud() {
        server.stop(0);
    }

    /** The cloud answers every request with this JSON; null: nothing listens at its address. */
    private void cloud(String answer) throws IOException {
        if (null != server) {
            server.stop(0);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Set before startApp, so that the request the prompt makes afterwards goes to this
        // server.
        System.setProperty("calverex.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // For null, the server is started only to get a free port and is then stopped, so the URL
        // points where nothing listens.
        if (null == answer) {
            server.stop(0);
        }
    }

    /** Idles the main looper until the condition holds, 5 s at most. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Checks after each idle and sleeps 50 ms between rounds. Returning false after 5 s lets
        // assertTrue fail instead of the test hanging.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used before asserting that something did not happen: it waits one second for late answers to
     * arrive, then idles once to run what they posted.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startApp() {
        new SecurityPromptImpl().init(application);
        Robolectric.buildActivity(Activity.class).setup();
    }

    /**
     * Whole hours since the epoch, truncated: 7,200,000 ms gives 7,200 s, then 120 min, then 2 h.
     */
    private static long currentHour() {
        return System.currentTimeMillis() / 1000 / 60 / 60;
    }

    @Test
    public void refusalShowsJoinedPiecesAndStoresTextAndHour() throws Exception {
        cloud(REFUSAL);
        startApp();
        assertTrue(await(() -> null != ShadowAlertDialog.getLatestAlertDialog()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not validated. Call us.", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Not validated. Call us.", preferences.getString(KEY_PROMPT_MESSAGE, null));
        assertEquals(currentHour(), preferences.getLong(KEY_PROMPT_TIME, 0));
    }

    @Test
    public void noDialogAndStoredTextKeptUnlessRefused() throws Exception {
        String[][] cases = {
                {"paid", "{\"success\":true,\"result\":{\"success\":true,\"validateMsg\":[\"a\"]}}"},
                {"empty validateMsg", "{\"success\":true,\"result\":{\"success\":false,\"validateMsg\":[]}}"},
                {"no validateMsg", "{\"success\":true,\"result\":{\"success\":false}}"},
                {"answer's success false", "{\"success\":false,\"result\":{\"success\":false,\"validateMsg\":[\"a\"]}}"},
                {"no server", null}};
        for (String[] c : cases) {
            // Hour 0 lies far outside the 48-hour window, so a request is made, and it lets the
            // await below spot the new hour being written.
            preferences.putLong(KEY_PROMPT_TIME, 0);
            preferences.putString(KEY_PROMPT_MESSAGE, "old");
            requests.set(0);
            cloud(c[1]);
            startApp();
            // Waits for the hour to be stored, which happens in every case, even with no server.
            // When a server listens, it also waits for exactly one request. settle() then gives a
            // dialog time to appear before the test asserts that none did.
            assertTrue(c[0], await(() -> 0 != preferences.getLong(KEY_PROMPT_TIME, 0) && (null == c[1] || 1 == requests.get())));
            settle();
            assertTrue(c[0], ShadowDialog.getShownDialogs().isEmpty());
            assertEquals(c[0], "old", preferences.getString(KEY_PROMPT_MESSAGE, null));
        }
    }

    @Test
    public void finishedFirstActivityLeavesDialogToNextOne() throws Exception {
        cloud(REFUSAL);
        new SecurityPromptImpl().init(application);
        ActivityController<Activity> launch = Robolectric.buildActivity(Activity.class).create();
        // Finishing the first activity before it resumes must not use up the prompt: the answer
        // that settle() lets arrive must still show on the next activity.
        launch.get().finish();
        launch.start().resume().visible();
        settle();
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(await(() -> null != ShadowAlertDialog.getLatestAlertDialog()));
        // A dialog wraps its activity in a ContextThemeWrapper, so the base context tells which
        // activity it was shown on.
        assertSame(main, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
    }

    @Test
    public void requestsOnlyWhenStoredHourIsOlderThan48Hours() throws Exception {
        cloud(REFUSAL);
        // A stored hour exactly 48 hours back makes no request, while 49 does, so the gap must
        // exceed 48. At hour 500,000, a stored 499,952 is skipped and 499,951 is asked.
        preferences.putLong(KEY_PROMPT_TIME, currentHour() - 48);
        startApp();
        settle();
        assertEquals(0, requests.get());
        preferences.putLong(KEY_PROMPT_TIME, currentHour() - 49);
        // There is no new init here: starting a further activity alone runs the check again, and
        // it reads the hour just stored.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(await(() -> 1 == requests.get()));
    }

    @Test
    public void otherProcessRegistersNothing() throws Exception {
        cloud(REFUSAL);
        // Lists our pid under the package name plus ":push", so this process's name differs from
        // the package name and init must register no lifecycle callbacks.
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(application.getPackageName() + ":push", Process.myPid(), null)));
        startApp();
        assertTrue(ReflectionHelpers.<List<?>>getField(application, "mActivityLifecycleCallbacks").isEmpty());
        settle();
        assertEquals(0, requests.get());
    }

    @Test
    public void storedTextIsLoggedUnderAlertWhenCheckStarts() throws Exception {
        cloud(REFUSAL);
        // Storing the current hour puts the check inside its 48-hour window, yet the stored text
        // is still expected in the log under the ALERT tag.
        preferences.putLong(KEY_PROMPT_TIME, currentHour());
        preferences.putString(KEY_PROMPT_MESSAGE, "Stored alert");
        startApp();
        assertTrue(await(() -> ShadowLog.getLogsForTag("ALERT").stream().anyMatch(log -> "Stored alert".equals(log.msg))));
    }
}
