/*
 * Caches a device ID behind a lock. The fetcher runs only when nothing is cached and allowFetch is
 * true. A null, empty or throwing fetch is cached as "unknown", and clear forces the next allowed
 * call to fetch again.
 */
package com.calvotor.app.rn;

import java.util.function.Supplier;

final class ForegroundDeviceIdCache {
    private String value;

    synchronized String get(boolean allowFetch, Supplier<String> fetcher) {
        if (value != null) {
            return value;
        }
        if (!allowFetch) {
            return "";
        }
        try {
            String fetched = fetcher.get();
            value = fetched == null || fetched.isEmpty() ? "unknown" : fetched;
        } catch (Exception e) {
            value = "unknown";
        }
        return value;
    }

    synchronized void clear() {
        value = null;
    }
}
