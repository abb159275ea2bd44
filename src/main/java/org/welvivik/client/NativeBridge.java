package org.welvivik.client;

/** JNI binding of the native core. */
final class NativeBridge {
    static {
        System.loadLibrary("welvivik");
    }

    /** Returns the URL of the core's UI; throws when the core cannot start. */
    static native String nativeStart(String filesDir, String nativeLibraryDir, HostCallbacks host);
    static native void nativeVpnResult(int id, int fd, String error);
    static native void nativeDisconnect();
}
