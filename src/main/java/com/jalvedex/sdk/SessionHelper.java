package com.jalvedex.sdk;

import java.util.HashSet;

/**
 * Knows which web pages open without a session; the server names them in payload type -1.
 */
public final class SessionHelper {
    private static final SessionHelper instance = new SessionHelper();
    /**
     * Read and replaced only while holding the instance's lock.
     */
    private final HashSet<String> sessionLessPages = new HashSet<String>();
    private boolean ready;

    private SessionHelper() {
    }

    public static SessionHelper getInstance() {
        return instance;
    }

    public void initialize() {
        // Never reset to false afterwards.
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Payload type -1: [-1, page, page, ...].
     */
    public synchronized void updatePages(JsonArray array) {
        // Each payload replaces the whole set.
        sessionLessPages.clear();
        // Starts at 1 because element 0 is the -1 type tag.
        for (int i = 1; i < array.length(); i++) {
            sessionLessPages.add(array.optString(i));
        }
    }

    /**
     * url is a page name or URL; its last path segment without the query is the page.
     */
    public static boolean isSessionLess(String url) {
        if (url == null) {
            return false;
        }
        // From the first '?' or '#' on is cut, then the last segment is kept:
        // "a/b/page.html?x=1#y" gives "page.html".
        String page = url.replaceFirst("[?#].*", "");
        page = page.substring(page.lastIndexOf('/') + 1);
        // Same lock as the synchronized updatePages, so a lookup never sees a half-rebuilt set.
        synchronized (instance) {
            return instance.sessionLessPages.contains(page);
        }
    }
}
