package org.welvivik.client;

/** Callbacks invoked by the native core. */
public interface HostCallbacks {
    /**
     * The request id is echoed back in the matching nativeVpnResult call.
     */
    void requestVpn(int requestId);
    void stopVpn();
    void connectionChanged(boolean connected, String mode);
}
