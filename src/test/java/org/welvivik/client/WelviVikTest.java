/*
 * Robolectric tests that run the activity, the shared AppHost and the VPN service together.
 * idleUntil parks briefly and drains the main looper in rounds, so results posted back from other
 * threads get delivered. screen reduces the visible state to a string: either the loaded URL or
 * the error text plus its button label. runServices plays the system's role by passing each queued
 * start intent to a single service instance. It returns the foreground notification title that the
 * tests compare.
 */
package org.welvivik.client;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class WelviVikTest {
    private final WelviVikApplication app = (WelviVikApplication) RuntimeEnvironment.getApplication();
    private final AppHost host = app.host();
    /**
     * Created by the first runServices call and reused afterwards, so every start intent in a test
     * reaches one instance, as on a device.
     */
    private WelviVikVpnService service;

    static MainActivity launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idleUntil(() -> screen(activity) != null);
        return activity;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void idleUntil(BooleanSupplier done) {
        // At most 500 rounds of 10 ms, about five seconds. It then returns without failing and
        // leaves the caller's assertion to report.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(10_000_000);
            idle();
        }
    }

    /** The URL that the WebView loaded, or the startup error and its button. */
    static String screen(MainActivity activity) {
        WebView web = (WebView) shadowOf(activity).getContentView();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The content view is checked first, so once a WebView is shown, any older dialog is
        // ignored.
        if (web != null) return shadowOf(web).getLastLoadedUrl();
        return dialog == null ? null : shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]";
    }

    /** Runs the service starts that AppHost asked for; returns the notification title. */
    private String runServices() {
        idle();
        // The loop idles after each start, so any start the host queues in response is picked up
        // in the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            // create() runs onCreate, which registers the service with the host before its first
            // onStartCommand.
            if (service == null) service = Robolectric.buildService(WelviVikVpnService.class, intent).create().get();
            service.onStartCommand(intent, 0, 1);
        }
        return shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle().toString();
    }

    @Test public void launchStartsCoreOnce() {
        String url = "file://" + app.getFilesDir() + "/index.html";
        assertEquals(url, screen(launch()));
        // A second start of the core would now fail.
        File page = new File(url.substring(7));
        // Putting a directory where index.html was means the second assertion passes only if the
        // URL from the first start is reused.
        assertTrue(page.delete() && page.mkdir());
        assertEquals(url, screen(launch()));
    }

    @Test public void startupErrorRetries() throws Exception {
        var dir = app.getFilesDir();
        // A plain file where the files directory should be makes the core's startup fail.
        assertTrue(dir.delete() && dir.createNewFile());
        MainActivity activity = launch();
        assertTrue(screen(activity).endsWith(" [Повторить]"));
        // Deleting that file before clicking retry lets the retried start succeed.
        dir.delete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> screen(activity).startsWith("file:"));
        assertEquals("file://" + dir + "/index.html", screen(activity));
    }

    @Test public void tunnelConnectsAndDisconnects() {
        // A null prepare result means consent is already granted, so no consent activity is
        // launched.
        ShadowVpnService.setPrepareResult(null);
        launch();
        host.requestVpn(4);
        // Stopping before the queued start runs leaves request 4 inactive, so establish returns
        // early and the title stays "Подключение…".
        host.stopVpn();
        assertEquals("Подключение…", runServices());
        assertFalse(host.isConnected());
        host.requestVpn(7);
        // Request 7 goes through establish, where ShadowVpnBuilder supplies one end of a pipe as
        // the tunnel.
        assertEquals("Подключено: VPN", runServices());
        host.disconnect();
        idleUntil(() -> !host.isConnected());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void consentAskedOneAtATime() {
        host.requestVpn(1);
        idle();
        // With no activity attached, request 1 is not left pending.
        assertFalse(host.isVpnRequestActive(1));
        ShadowActivity activity = shadowOf(launch());
        host.requestVpn(2);
        host.requestVpn(3);
        idle();
        Intent consent = activity.getNextStartedActivityForResult().intent;
        // Only one consent dialog is started, even with two requests pending.
        assertNull(activity.getNextStartedActivityForResult());
        // Declining answers request 2, after which consent for request 3 is started.
        activity.receiveResult(consent, MainActivity.RESULT_CANCELED, null);
        assertFalse(host.isVpnRequestActive(2));
        consent = activity.getNextStartedActivityForResult().intent;
        // cancelAll answers 3, the user's answer does not.
        host.stopVpn();
        idle();
        activity.receiveResult(consent, MainActivity.RESULT_OK, null);
        // No ESTABLISH start follows the OK, because request 3 was already answered.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void pageStartsForegroundThenProxyStops() {
        // Fetches the object registered on the WebView and calls it directly, as page script
        // would.
        var page = (MainActivity.Page) shadowOf((WebView) shadowOf(launch()).getContentView()).getJavascriptInterface("WelviVik");
        page.beginConnectionForeground();
        assertEquals("Подключение…", runServices());
        host.connectionChanged(true, "proxy");
        assertEquals("Подключено: прокси", runServices());
        // In proxy mode no tunnel exists, yet stopVpn still makes the service stop itself.
        host.stopVpn();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
