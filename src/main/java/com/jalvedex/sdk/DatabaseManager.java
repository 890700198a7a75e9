package com.jalvedex.sdk;

/**
 * Opens the SDK's settings database in PapayaSocialSdk's database directory on first use.
 */
public final class DatabaseManager extends CacheRegistry {
    private static final DatabaseManager instance = new DatabaseManager();
    private LocalDatabase settingDB;

    private DatabaseManager() {
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * Synchronized so the database is opened only once, even with concurrent first calls.
     */
    public synchronized LocalDatabase settingDB() {
        if (settingDB == null) {
            settingDB = new LocalDatabase("com.jalvedex.social.setting");
        }
        return settingDB;
    }
}
