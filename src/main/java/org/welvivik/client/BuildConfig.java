package org.welvivik.client;

/** Immutable identity of the exact artifact installed on Android. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "org.tess.client";
    public static final String VERSION_NAME = "0.1.16";
    public static final int VERSION_CODE = 16;
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
