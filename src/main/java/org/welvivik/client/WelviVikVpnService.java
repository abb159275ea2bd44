/*
 * Foreground VPN service that shares the application's single AppHost with the activity. It
 * registers with the host in onCreate and clears itself in onDestroy. Each start command posts or
 * updates the notification, so the service is in the foreground before any other work. For the
 * ESTABLISH action it builds the tunnel interface for the given request id and passes the
 * descriptor, or an error message, to the host. It keeps at most one tunnel open and closes it
 * when a new one replaces it, on stopFromCore and on destroy.
 */
package org.welvivik.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;

/** Holds the tunnel and keeps the app in the foreground while a connection is pending or up. */
public final class WelviVikVpnService extends VpnService {
    private AppHost host;
    private ParcelFileDescriptor tunnel;

    @Override public void onCreate() {
        super.onCreate();
        host = ((WelviVikApplication) getApplication()).host();
        host.setService(this);
    }

    @Override public void onDestroy() {
        closeTunnel();
        host.clearService(this);
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Worked example: CONNECTED with mode "proxy" gives "Подключено: прокси". CONNECTED with
        // any other mode, or none, gives "Подключено: VPN". Every other action, ESTABLISH
        // included, gives "Подключение…".
        foreground(!"org.welvivik.client.CONNECTED".equals(action) ? "Подключение…"
                : "proxy".equals(intent.getStringExtra("mode")) ? "Подключено: прокси" : "Подключено: VPN");
        // A missing request_id becomes -1, which establish drops unless -1 happens to be
        // registered.
        if ("org.welvivik.client.ESTABLISH".equals(action)) establish(intent.getIntExtra("request_id", -1));
        return START_NOT_STICKY;
    }

    private void establish(int id) {
        // Already answered, e.g. cancelled while this start was pending.
        if (!host.isVpnRequestActive(id)) return;
        ParcelFileDescriptor value;
        try {
            value = new Builder().setSession("WelviVik").addAddress(InetAddress.getByName("10.111.0.2"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0).establish();
            // Builder.establish returns null when the app has no VPN permission; turning that into
            // an exception sends it through the same error reply.
            if (value == null) throw new IllegalStateException("нет разрешения");
        } catch (Exception error) {
            // A descriptor of -1 together with a message tells the host the attempt failed.
            host.deliverVpn(id, -1, "Не удалось создать VPN-интерфейс: " + error.getMessage());
            return;
        }
        // The old tunnel is closed only after the new one exists, so a failed attempt leaves any
        // current tunnel untouched.
        closeTunnel();
        tunnel = value;
        // The service keeps ownership of the ParcelFileDescriptor. The raw fd handed over stays
        // valid only until closeTunnel runs.
        host.deliverVpn(id, value.getFd(), null);
    }

    private void foreground(String text) {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
        // The same id 1 each time replaces the existing notification instead of adding another.
        startForeground(1, new Notification.Builder(this, "vpn").setSmallIcon(android.R.drawable.ic_lock_lock).setContentTitle(text).build());
    }

    public void stopFromCore() {
        closeTunnel();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void closeTunnel() {
        try {
            if (tunnel != null) tunnel.close();
        } catch (IOException ignored) {
            // The descriptor is released either way.
        }
        // Reset even if close threw, so a later call never closes the same descriptor twice.
        tunnel = null;
    }
}
