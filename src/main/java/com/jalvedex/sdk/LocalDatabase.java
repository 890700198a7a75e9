package com.jalvedex.sdk;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * A SQLite database, in memory or in PapayaSocialSdk's database directory, with a key-value table
 * (kv) for settings.
 */
public class LocalDatabase {
    private final SQLiteDatabase db;
    private String dbId;
    private int scope;

    private LocalDatabase(SQLiteDatabase db) {
        this.db = db;
        update("CREATE TABLE IF NOT EXISTS kv (key TEXT PRIMARY KEY, value TEXT)");
    }

    public LocalDatabase(String name) {
        this(SQLiteDatabase.openOrCreateDatabase(new File(PapayaSocialSdk.getInstance().getDatabaseDir(), name), null));
    }

    public static LocalDatabase openMemoryDatabase() {
        return new LocalDatabase(SQLiteDatabase.create(null));
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    /**
     * Runs a statement that returns nothing; args fill its ? placeholders.
     */
    public synchronized void update(String sql, Object... args) {
        db.execSQL(sql, args);
    }

    public synchronized String kv(String key) {
        Cursor c = db.rawQuery("SELECT value FROM kv WHERE key = ?", new String[]{key});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public int kvInt(String key, int defaultValue) {
        return StringUtils.intValue(kv(key), defaultValue);
    }

    public void kvSave(String key, String value) {
        update("INSERT OR REPLACE INTO kv (key, value) VALUES (?, ?)", key, value);
    }

    public synchronized void close() {
        db.close();
    }
}
