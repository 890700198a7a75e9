package com.jalvedex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.free.snes.emu.SampleApp;
import com.jalvedex.server.SocialServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * For SDK tests: the in-process social server, a clean SDK per test (Robolectric keeps statics
 * between tests) and waiting on the main looper. Two test JVMs at once clash on the server's
 * ports: give each its own loopback host, e.g. mvn ... -Dsocial.host=127.0.0.5.
 */
public final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** Call in @Before: starts the server once, forgets its users and the SDK's static state. */
    public static void reset() throws Exception {
        // This runs before every test, but the server starts once and stays up; only reset()
        // clears its users.
        SocialServer.start();
        SocialServer.reset();
        resetSdk();
    }

    /** Forgets the SDK's static state (not the app's files): the next start is a restart. */
    public static void resetSdk() throws Exception {
        PapayaSocialSdk old = PapayaSocialSdk.getInstance();
        if (old.getWebCache() != null) {
            // The old web cache is disposed before its instance is replaced, so its work does not
            // carry into the next test.
            old.getWebCache().dispose();
        }
        // setAccessible lets the test build a fresh instance through a constructor it could not
        // otherwise call.
        Constructor<PapayaSocialSdk> ctor = PapayaSocialSdk.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        set(PapayaSocialSdk.class, null, "instance", ctor.newInstance());
        set(SessionManager.class, null, "instance", null);
        // The chat service exists only if a test started it; its client is disposed before the
        // instance is dropped.
        ChatService chat = (ChatService) get(ChatService.class, null, "instance");
        if (chat != null) {
            ((ChatClient) get(ChatService.class, chat, "client")).dispose();
            set(ChatService.class, null, "instance", null);
        }
        ((java.util.List) get(ChatClient.class, null, "connectionDelegates")).clear();
        // The settings database is closed before its field is cleared, so the next start reopens
        // the file from disk.
        LocalDatabase settings = (LocalDatabase) get(DatabaseManager.class, DatabaseManager.getInstance(), "settingDB");
        if (settings != null) {
            settings.close();
        }
        set(DatabaseManager.class, DatabaseManager.getInstance(), "settingDB", null);
        SessionHelper.getInstance().updatePages(new JsonArray("[-1]"));
        WebViewPool.getInstance().dispose();
        PapayaWebController.instances.clear();
        set(AndroidUtils.class, null, "menuTipCount", 0);
    }

    /** Starts SampleApp as the launcher does; welcomeSeen stores the welcome_page setting first. */
    public static SampleApp startApp(boolean welcomeSeen) {
        // Writes welcome_page=1 straight into the SDK's settings file before the activity starts,
        // so the first start already treats it as seen.
        if (welcomeSeen) {
            File dir = RuntimeEnvironment.getApplication().getDir("ppy_db", 0);
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "com.jalvedex.social.setting"), null);
            db.execSQL("CREATE TABLE IF NOT EXISTS kv (key TEXT PRIMARY KEY, value TEXT)");
            // INSERT OR REPLACE keeps a single row if one is left from an earlier start in the
            // same test.
            db.execSQL("INSERT OR REPLACE INTO kv (key, value) VALUES (?, ?)", new Object[]{"welcome_page", "1"});
            db.close();
        }
        return Robolectric.buildActivity(SampleApp.class).setup().get();
    }

    /** Starts SampleApp with the welcome page seen and waits for the login. */
    public static SampleApp loggedIn() throws Exception {
        SampleApp app = startApp(true);
        waitFor("login", () -> SessionManager.getInstance().isConnected());
        return app;
    }

    /**
     * Runs the main looper (its clock moves 10 ms a round, like real time) until condition
     * holds; fails the test after 10 s.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline uses wall-clock time because the server answers on real threads, so looper
        // time alone would not bound the wait.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round moves the looper clock 10 ms and then sleeps 10 ms, giving both posted
            // delays and background replies a chance to land.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that becomes true in
            // the last round still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    private static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
