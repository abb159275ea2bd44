package org.welvivik.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Ids of the VPN requests that the core still waits on. Used on the main thread only. */
final class VpnRequestRegistry {
    private final Set<Integer> active = new LinkedHashSet<>();

    void register(int id) {
        active.add(id);
    }

    boolean isActive(int id) {
        return active.contains(id);
    }

    void complete(int id) {
        active.remove(id);
    }

    List<Integer> cancelAll() {
        List<Integer> ids = new ArrayList<>(active);
        active.clear();
        return ids;
    }
}
