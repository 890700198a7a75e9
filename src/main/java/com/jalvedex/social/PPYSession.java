package com.jalvedex.social;

import com.jalvedex.sdk.SessionManager;

/**
 * The app's view of the SDK session (SessionManager).
 */
public final class PPYSession {
    private static final PPYSession instance = new PPYSession();

    private PPYSession() {
    }

    public static PPYSession getInstance() {
        return instance;
    }

    public String getNickname() {
        return SessionManager.getInstance().getNickname();
    }
}
