/*
 * Drives the App activity under Robolectric, building a fresh activity before every test. Shadows
 * of the WebView, ConnectivityManager and main looper fake the network state, move the clock and
 * record loads, reloads, history steps and started intents. afterSplash moves time past the splash
 * delay, and setOnline sets the network and runs one connectivity check. A default
 * uncaught-exception handler installed once for the class records the last uncaught throwable, so
 * a test can check it was still passed on after being logged.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.webapp.Koomlex.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    private static final String START = "https://www.sample-store.example/";
    private static final String OTHER = "https://www.sample-store.example/other";

    /**
     * The exceptions test expects an uncaught throwable both to be written to ExceptionsLog and to
     * reach the handler that stores it here.
     */
    private static final AtomicReference<Throwable> handedOn = new AtomicReference<>();

    private ActivityController<App> controller;
    private App app;
    private ShadowWebView web;

    /**
     * BeforeClass runs before any activity is built, so this handler is already the default when
     * App starts.
     */
    @BeforeClass
    public static void systemHandler()
    {
        Thread.setDefaultUncaughtExceptionHandler((thread, tr) -> handedOn.set(tr));
    }

    @Before
    public void start()
    {
        // setup drives the activity through create, start, resume and visible, so the WebView and
        // views exist before each test.
        controller = Robolectric.buildActivity(App.class).setup();
        app = controller.get();
        web = shadowOf(app.webView);
    }

    private void afterSplash()
    {
        // idleFor moves the paused main looper clock forward 3000 ms and runs every task due by
        // then. The tests expect the splash to be gone afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    private void setNetwork(boolean online)
    {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes AppModel.IsNetworkAvailable return false, and this connected
        // Wi-Fi info makes it return true.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private void setOnline(boolean online)
    {
        setNetwork(online);
        // Runs the per-second check directly instead of waiting for a timer, then idles so that
        // main-thread tasks it queued run before the asserts.
        app.OnEverySecond();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String exceptionsLog() throws Exception
    {
        // Reads back the whole file that AppModel.WriteLog appends to. It throws if nothing has
        // been logged yet.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), "ExceptionsLog").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startShowsSplashThenWebView()
    {
        View splash = app.findViewById(R.id.splashCtrl);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, app.findViewById(R.id.tv_connectionLost).getVisibility());
        assertTrue(app.webView.getSettings().getJavaScriptEnabled());
        assertEquals(START, web.getLastLoadedUrl());
        assertNotNull(App.FONT_REGULAR);

        afterSplash();
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void connectivityWatchCoversOfflineOnlyAfterSplash()
    {
        View splash = app.findViewById(R.id.splashCtrl);
        View lost = app.findViewById(R.id.tv_connectionLost);

        // While the splash is still up, going offline must not show the connection-lost view.
        setOnline(false);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.GONE, lost.getVisibility());

        afterSplash();
        setOnline(false);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.VISIBLE, lost.getVisibility());

        // Coming back online hides both the splash and the connection-lost view.
        setOnline(true);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.GONE, lost.getVisibility());
    }

    @Test
    public void connectivityWatchEndsWhenTheActivityIsRecreated() throws Exception
    {
        View oldSplash = app.findViewById(R.id.splashCtrl);
        afterSplash();
        controller.recreate();
        // Thread.sleep waits real time, unlike idleFor, so work scheduled on a wall-clock timer
        // gets a chance to run before the looper is idled.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        setNetwork(false);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // If the destroyed activity still reacted to going offline, its splash would be shown
        // again. Staying GONE shows its watch has stopped.
        assertEquals(View.GONE, oldSplash.getVisibility());
    }

    @Test
    public void uncaughtExceptionsAndHandlerErrorsGoToExceptionsLog() throws Exception
    {
        // The log title for an uncaught throwable is the thread name, so this name is what the
        // first assert looks for.
        Thread worker = new Thread(() -> { throw new IllegalStateException("worker failed"); }, "worker-thread");
        worker.start();
        worker.join();
        AppModel.ApplicationError(new RuntimeException("click failed"), "App::fl_share");

        String log = exceptionsLog();
        // The title line is followed directly by the first stack-trace line, which is the
        // throwable's toString.
        assertTrue(log.contains("worker-thread\njava.lang.IllegalStateException: worker failed"));
        assertTrue(log.contains("App::fl_share\njava.lang.RuntimeException: click failed"));
        assertEquals("worker failed", handedOn.get().getMessage());
    }

    @Test
    public void refreshReloads()
    {
        app.findViewById(R.id.fl_refresh).performClick();
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void shareSendsCurrentTitleAndUrl()
    {
        // The Robolectric WebView reports the last loaded URL as the current one, so share should
        // send OTHER.
        app.webView.loadUrl(OTHER);
        app.findViewById(R.id.fl_share).performClick();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share URL via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the real send intent in EXTRA_INTENT, as Intent.createChooser builds
        // it.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(app.webView.getTitle(), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(OTHER, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void homeLoadsStartUrlAgain()
    {
        app.webView.loadUrl(OTHER);
        app.findViewById(R.id.rl_home).performClick();
        // Home loads START again even after the page has moved elsewhere.
        assertEquals(START, web.getLastLoadedUrl());
    }

    @Test
    public void callDialsTheStoreNumber()
    {
        app.findViewById(R.id.fl_call).performClick();

        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // ACTION_CALL places the call directly instead of only opening the dialer, always to this
        // fixed number.
        assertEquals("tel:0123456789", call.getDataString());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves()
    {
        web.pushEntryToHistory(START);
        web.pushEntryToHistory(OTHER);
        // With two history entries, back steps once through the WebView and leaves the activity
        // open.
        app.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(app.isFinishing());

        app.webView.clearHistory();
        // With the history cleared there is nothing to go back to, so back finishes the activity.
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }
}
