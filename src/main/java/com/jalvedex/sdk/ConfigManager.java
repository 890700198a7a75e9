/*
 * One eagerly built instance keeps the config. It is null until init, and each init call replaces
 * the value stored before.
 */
package com.jalvedex.sdk;

import com.jalvedex.social.PPYSocial;

/**
 * Holds the configuration the app passed to PPYSocial.initWithConfig.
 */
public final class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();
    private PPYSocial.Config config;

    private ConfigManager() {
    }

    public static ConfigManager getInstance() {
        return instance;
    }

    public void init(PPYSocial.Config config) {
        this.config = config;
    }
}
