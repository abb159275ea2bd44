/*
 * Screen side of the app. On creation it attaches itself to the single AppHost held by the
 * application, and detaches on destroy. The host can then drive it through the public methods:
 * load the core's UI into a WebView, show a blocking startup-error dialog, or launch the system
 * VPN-consent activity. The consent result and the page's JavaScript calls are forwarded back to
 * the same host.
 */
package org.welvivik.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** Shows the core's web UI and asks the user for VPN consent. */
public final class MainActivity extends Activity {
    /**
     * Request code that lets onActivityResult pick out the consent activity started by
     * requestVpnPermission; results for any other code are ignored.
     */
    private static final int VPN_CONSENT = 1;
    private AppHost host;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        host = ((WelviVikApplication) getApplication()).host();
        host.attach(this);
    }

    @Override protected void onDestroy() {
        host.detach(this);
        super.onDestroy();
    }

    public void showCore(String url) {
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // JavaScript must be enabled for page scripts to reach this object; it is exposed to the
        // page under the name WelviVik.
        web.addJavascriptInterface(new Page(), "WelviVik");
        setContentView(web);
        web.loadUrl(url);
    }

    public void showStartupError(String message) {
        // The dialog cannot be cancelled, so it closes only through the retry button, which hands
        // control back to host.retry.
        new AlertDialog.Builder(this).setTitle("Не удалось запустить WelviVik").setMessage(message).setCancelable(false)
                .setPositiveButton("Повторить", (dialog, which) -> host.retry()).show();
    }

    public void requestVpnPermission(Intent consent) {
        startActivityForResult(consent, VPN_CONSENT);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK counts as consent; a cancel or any other code reports false.
        if (requestCode == VPN_CONSENT) host.vpnConsentResult(resultCode == RESULT_OK);
    }

    /** The page's "WelviVik" object; its calls come on a WebView thread. */
    final class Page {
        @JavascriptInterface public void beginConnectionForeground() {
            host.beginConnectionForeground();
        }

        @JavascriptInterface public boolean isConnected() {
            return host.isConnected();
        }
    }
}
