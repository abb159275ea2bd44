package org.welvivik.client;

import android.app.Application;

/** Creates the one AppHost and hands it to the activity and the service. */
public final class WelviVikApplication extends Application {
    private final AppHost host = new AppHost(this);

    public AppHost host() {
        return host;
    }
}
