package com.daltania.app.services;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * HTML that a page prefetched for its links, kept for the next push of that URL. Entries and
 * abort marks expire after five minutes, as the page script's own prefetch states do.
 */
public final class DaltaniaPrefetchCache {

    static final long TTL_MS = 5 * 60 * 1000L;
    private static final DaltaniaPrefetchCache INSTANCE = new DaltaniaPrefetchCache();

    private static final class Entry {
        final String html;
        final long at;
        Entry(String html, long at) { this.html = html; this.at = at; }
    }

    private final Map<String, Entry> pages = new HashMap<>();
    private final Map<String, Long> aborted = new HashMap<>();

    public static DaltaniaPrefetchCache getInstance() {
        return INSTANCE;
    }

    private DaltaniaPrefetchCache() {}

    public synchronized void store(String url, String html) {
        if (url == null || html == null) return;
        pages.put(url, new Entry(html, SystemClock.uptimeMillis()));
        aborted.remove(url);
    }

    public synchronized void markAborted(String url) {
        if (url != null) aborted.put(url, SystemClock.uptimeMillis());
    }

    /** The stored HTML while fresh, else null. The entry stays for later peeks. */
    public synchronized String peek(String url) {
        Entry e = url != null ? pages.get(url) : null;
        if (e == null) return null;
        if (SystemClock.uptimeMillis() - e.at >= TTL_MS) {
            pages.remove(url);
            return null;
        }
        return e.html;
    }

    public synchronized boolean wasRecentlyAborted(String url) {
        Long at = url != null ? aborted.get(url) : null;
        return at != null && SystemClock.uptimeMillis() - at < TTL_MS;
    }

    public synchronized void clear() {
        pages.clear();
        aborted.clear();
    }
}
