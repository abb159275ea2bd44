/*
 * Bridges the native core and Android: it starts the core on a single background thread, replays
 * the resulting URL or error to whichever activity is attached, and turns core callbacks into VPN
 * service starts and stops. Core callbacks and startup results are posted to the main looper
 * before they touch the queue, consent slot or service fields. VPN requests wait in a queue and
 * are handled one at a time; consentRequest holds the single id waiting for the user's answer, and
 * vpnConsentResult releases it and resumes the queue. Answers go back to the core through
 * nativeVpnResult, with -1 as the descriptor on failure.
 */
package org.welvivik.client;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Single process-wide host implementation. It outlives Activity and Service recreation. */
public final class AppHost implements HostCallbacks {
    private final WelviVikApplication app;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs nativeStart and nativeDisconnect in submission order, so a disconnect queued
     * during startup waits for startup to finish.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Weak so the host, which outlives activities, does not keep a finished activity alive; empty
     * until attach.
     */
    private WeakReference<MainActivity> activity = new WeakReference<>(null);
    private WelviVikVpnService service;
    private String coreUrl;
    private String startupError;
    private boolean starting;
    /**
     * Written only inside main-thread runnables; volatile so isConnected sees the latest value
     * from any thread.
     */
    private volatile boolean connected;
    private String mode = "vpn";
    private final ArrayDeque<Integer> vpnRequests = new ArrayDeque<>();
    private final VpnRequestRegistry vpnRegistry = new VpnRequestRegistry();
    /**
     * Non-null while a system consent dialog is open for that id, which blocks nextVpnRequest from
     * taking another.
     */
    private Integer consentRequest;

    AppHost(WelviVikApplication app) {
        this.app = app;
    }

    public void attach(MainActivity value) {
        activity = new WeakReference<>(value);
        // Replays a cached outcome to a new activity; start runs only when there is neither a URL
        // nor an error.
        if (coreUrl != null) value.showCore(coreUrl);
        else if (startupError != null) value.showStartupError(startupError);
        else start();
    }

    public void detach(MainActivity value) {
        // Identity check keeps a late detach from an old activity from clearing a newer one.
        if (activity.get() == value) activity.clear();
    }

    public void retry() {
        // Without clearing, start would succeed but a later attach would still replay the old
        // error.
        startupError = null;
        start();
    }

    public boolean isConnected() {
        return connected;
    }

    public String mode() {
        return mode;
    }

    public void setService(WelviVikVpnService value) {
        service = value;
    }

    public void clearService(WelviVikVpnService value) {
        if (service == value) service = null;
    }

    private void start() {
        // Blocks a second nativeStart while one runs or after one has succeeded.
        if (starting || coreUrl != null) return;
        starting = true;
        worker.execute(() -> {
            try {
                String result = NativeBridge.nativeStart(app.getFilesDir().getAbsolutePath(), app.getApplicationInfo().nativeLibraryDir, this);
                main.post(() -> {
                    starting = false;
                    coreUrl = result;
                    MainActivity current = activity.get();
                    if (current != null) current.showCore(result);
                });
            } catch (Throwable error) {
                // A throwable without a message, such as a bare NullPointerException, is reported
                // as "NullPointerException".
                String message = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
                main.post(() -> {
                    starting = false;
                    startupError = message;
                    MainActivity current = activity.get();
                    if (current != null) current.showStartupError(message);
                });
            }
        });
    }

    /**
     * Promotes the VPN service to the foreground while a connection is pending.
     * If the service cannot be started, the core is told to disconnect.
     */
    public void beginConnectionForeground() {
        main.post(() -> {
            // Once connected, connectionChanged has already moved the service to the CONNECTED
            // state.
            if (connected) return;
            try {
                app.startForegroundService(new Intent(app, WelviVikVpnService.class)
                        .setAction("org.welvivik.client.PENDING"));
            } catch (RuntimeException error) {
                disconnect();
            }
        });
    }

    @Override public void requestVpn(int id) {
        main.post(() -> {
            vpnRegistry.register(id);
            vpnRequests.add(id);
            nextVpnRequest();
        });
    }

    private void nextVpnRequest() {
        // Only one consent dialog at a time; later ids stay queued.
        if (consentRequest != null || vpnRequests.isEmpty()) return;
        int id = vpnRequests.remove();
        // An id cancelled while queued is answered with failure and the loop moves on.
        if (!vpnRegistry.isActive(id)) {
            deliverVpn(id, -1, "Запрос VPN отменён");
            nextVpnRequest();
            return;
        }
        Intent consent;
        try {
            // A null result means the app already holds VPN permission, so the tunnel starts
            // without a dialog.
            consent = VpnService.prepare(app);
        } catch (RuntimeException error) {
            deliverVpn(id, -1, "Системный VPN недоступен: " + error.getMessage());
            nextVpnRequest();
            return;
        }
        if (consent == null) {
            startTunnel(id);
            nextVpnRequest();
            return;
        }
        MainActivity current = activity.get();
        // The consent dialog needs a live activity, so without one the request fails instead of
        // waiting.
        if (current == null || current.isFinishing()) {
            deliverVpn(id, -1, "Откройте WelviVik и разрешите VPN-подключение");
            nextVpnRequest();
            return;
        }
        // No recursion here: the queue resumes when vpnConsentResult is called.
        consentRequest = id;
        current.requestVpnPermission(consent);
    }

    public void vpnConsentResult(boolean accepted) {
        // Clear the slot before acting so nextVpnRequest can take the next queued id.
        // An id that cancelAll took meanwhile is answered already.
        Integer id = consentRequest; consentRequest = null;
        if (id != null && vpnRegistry.isActive(id)) {
            if (accepted) startTunnel(id);
            else deliverVpn(id, -1, "Разрешение на VPN не предоставлено");
        }
        nextVpnRequest();
    }

    private void startTunnel(int id) {
        if (!vpnRegistry.isActive(id)) {
            deliverVpn(id, -1, "Запрос VPN отменён");
            return;
        }
        try {
            // The request id travels with the intent so the service can tie the tunnel to this
            // request.
            app.startForegroundService(new Intent(app, WelviVikVpnService.class).setAction("org.welvivik.client.ESTABLISH").putExtra("request_id", id));
        } catch (RuntimeException error) {
            deliverVpn(id, -1, "Не удалось запустить VPN-службу: " + error.getMessage());
        }
    }

    public void deliverVpn(int id, int fd, String error) {
        // Marking complete first makes isActive false for this id before the core sees the result.
        vpnRegistry.complete(id);
        NativeBridge.nativeVpnResult(id, fd, error);
    }

    public boolean isVpnRequestActive(int id) {
        return vpnRegistry.isActive(id);
    }

    private void cancelPendingVpn() {
        vpnRequests.clear();
        // Cancelled ids are answered directly, not through deliverVpn, since cancelAll has already
        // removed them.
        for (Integer id : vpnRegistry.cancelAll()) NativeBridge.nativeVpnResult(id, -1, "Запрос VPN отменён");
    }

    @Override public void stopVpn() {
        // Prefers the live service instance; stopService covers a service that has not registered
        // itself.
        main.post(() -> { cancelPendingVpn(); if (service != null) service.stopFromCore(); else app.stopService(new Intent(app, WelviVikVpnService.class)); });
    }

    @Override public void connectionChanged(boolean value, String connectionMode) {
        main.post(() -> {
            connected = value;
            // Any value other than "proxy", including null, becomes "vpn".
            mode = "proxy".equals(connectionMode) ? "proxy" : "vpn";
            if (!connected) {
                // A lost connection drops every queued request and answers the registered ones as
                // cancelled.
                cancelPendingVpn();
                if (service != null) service.stopFromCore(); else app.stopService(new Intent(app, WelviVikVpnService.class));
                return;
            }
            try {
                app.startForegroundService(new Intent(app, WelviVikVpnService.class).setAction("org.welvivik.client.CONNECTED").putExtra("mode", mode));
            } catch (RuntimeException error) {
                disconnect();
            }
        });
    }

    public void disconnect() {
        worker.execute(NativeBridge::nativeDisconnect);
    }
}
