/*
 * Tests the SDK's login, session and response handling inside a Robolectric app. Each test either
 * starts SampleApp against the in-process social server or passes JsonArray payloads straight to
 * handleResponse. It then checks SessionManager, the stored settings, the app's top text line and
 * what the delegates were told. SdkTestSupport.reset runs before each test, so server users and
 * SDK statics do not carry over, and JUnit gives each test a fresh instance with empty events and
 * replies. A payload's first element picks its kind: 0 login, 1 friends, 3 nickname, 4 scores; the
 * tests expect an unknown kind to change nothing.
 */
package com.jalvedex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.free.snes.emu.Bugs.R;
import com.free.snes.emu.SampleApp;
import com.jalvedex.server.SocialServer;
import com.jalvedex.social.PPYSession;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.PPYSocialWelcomeActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    /**
     * Server users are created under this key. secondStartLogsInAndShowsServerNickname only passes
     * if the app logs in with this key and this device's id.
     */
    private static final String API_KEY = "app-7f3c21d9";
    /**
     * Each delegate callback appends one line, so the assertions compare both the order and the
     * count of callbacks. For example, a login for uid 7 named Nick gives "account 0->7" and then
     * "session Nick".
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Only tests that call addDelegate register this recorder. It reads the nickname from
     * PPYSession when the callback runs, so each line shows what the session held at that moment.
     */
    private final PPYSocial.Delegate recorder = new PPYSocial.Delegate() {
        public void onSessionUpdated() {
            events.add("session " + PPYSession.getInstance().getNickname());
        }

        public void onAccountChanged(int oldUID, int newUID) {
            events.add("account " + oldUID + "->" + newUID);
        }

        public void onScoreUpdated() {
            events.add("score");
        }
    };

    /** Query replies: the session nickname when the reply came, or the failure text. */
    private final List<String> replies = new ArrayList<String>();
    /**
     * Records the session nickname at reply time, so a test can see whether the rename had already
     * been stored when the reply arrived.
     */
    private final PPYSocialQuery.QueryDelegate queryRecorder = new PPYSocialQuery.QueryDelegate() {
        public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
            replies.add(PPYSession.getInstance().getNickname() + " " + response);
        }

        public void onQueryFailed(PPYSocialQuery query, String msg) {
            replies.add("failed " + msg);
        }
    };

    /**
     * Wipes server users and SDK statics, because Robolectric keeps static fields from one test to
     * the next.
     */
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    /**
     * The id the SDK derives for this application; a server user created with it is the one the
     * app logs in as.
     */
    private static String deviceId() {
        return PapayaSocialSdk.PageSpec.getDeviceID(RuntimeEnvironment.getApplication());
    }

    /**
     * SampleApp's first text view, which the tests expect to show the session nickname once login
     * completes.
     */
    private static String topLine(SampleApp app) {
        return ((TextView) app.findViewById(R.id.TextView01)).getText().toString();
    }

    /**
     * Hands the parsed payload to the SDK on the test thread, so assertions can follow at once
     * without running the looper.
     */
    private void handle(String payload) throws Exception {
        PapayaSocialSdk.getInstance().handleResponse(new JsonArray(payload));
    }

    /** Opens the nickname dialog and presses OK with text. */
    private static void changeNickname(SampleApp app, String text) {
        // The click opens the nickname dialog, so the latest dialog is that one. The text goes in
        // unchanged, which means any trimming is done by the app.
        app.findViewById(R.id.btn_changenickname).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username_edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void firstStartOpensWelcomeActivityAfter100ms() throws Exception {
        // No welcome_page setting is stored, so the app treats this start as the first one.
        SdkTestSupport.startApp(false);
        // The welcome screen is started after a delay: at 50 ms nothing has started, and by 110 ms
        // it has.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PPYSocialWelcomeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("static_welcome", intent.getStringExtra("init_url"));
        assertFalse(intent.getBooleanExtra("display_menu", true));
        // The welcome screen comes before any login, so the server has no user yet and the session
        // is not connected.
        assertNull(SocialServer.userByUid(1));
        assertFalse(SessionManager.getInstance().isConnected());
    }

    @Test
    public void secondStartLogsInAndShowsServerNickname() throws Exception {
        // Both users share the key; only "me" matches this device, so the app logs in as Mario and
        // sees Luigi as a friend.
        SocialServer.User me = SocialServer.user(API_KEY, deviceId());
        me.nickname = "Mario";
        SocialServer.User friend = SocialServer.user(API_KEY, "other-device");
        friend.nickname = "Luigi";
        SocialServer.befriend(me.uid, friend.uid);
        // The delegate is added before the app starts, so it also sees the first login.
        PapayaSocialSdk.getInstance().addDelegate(recorder);
        SampleApp app = SdkTestSupport.startApp(true);
        // Login goes to the server asynchronously, so the main looper is run until the line shows
        // the server's nickname.
        SdkTestSupport.waitFor("nickname line", () -> "Mario".equals(topLine(app)));
        SessionManager session = SessionManager.getInstance();
        assertTrue(session.isConnected());
        assertEquals(me.uid, session.getUID());
        assertEquals(me.sessionKey, session.getSessionKey());
        assertTrue(session.isFriend(friend.uid));
        // Moving from no account (uid 0) to the server uid comes first, then the session update
        // carrying the nickname.
        assertEquals(Arrays.asList("account 0->" + me.uid, "session Mario"), events);
        // welcome_page is already stored, so no welcome screen is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void nicknameChangeStoresAndShowsNewName() throws Exception {
        SampleApp app = SdkTestSupport.loggedIn();
        // The leading and trailing spaces are expected to be trimmed, giving "Peach" everywhere
        // below.
        changeNickname(app, "  Peach ");
        SdkTestSupport.waitFor("toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals("The nickname has been changed to Peach", ShadowToast.getTextOfLatestToast());
        assertEquals("Peach", topLine(app));
        assertEquals("Peach", SessionManager.getInstance().getNickname());
        // The server's own record changed too, not just the local session.
        assertEquals("Peach", SocialServer.userByUid(SessionManager.getInstance().getUID()).nickname);
    }

    @Test
    public void blankNicknameSendsNothing() throws Exception {
        SampleApp app = SdkTestSupport.loggedIn();
        String before = topLine(app);
        changeNickname(app, "   ");
        // a later query comes back after anything the blank entry might have sent
        PPYSocial.updateNickname("Toad", queryRecorder);
        SdkTestSupport.waitFor("reply", () -> !replies.isEmpty());
        // A reply line is the nickname at reply time followed by the server's JSON answer; here
        // the session already reads Toad.
        assertEquals("Toad {\"nickname\":\"Toad\"}", replies.get(0));
        // No toast means the blank entry produced neither the success message nor the failure
        // message.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("Toad", topLine(app));
        // Makes sure "Toad" on the top line comes from the later query and not from the login.
        assertFalse(before.equals("Toad"));
    }

    @Test
    public void serverErrorReachesOnQueryFailedAndToast() throws Exception {
        SampleApp app = SdkTestSupport.loggedIn();
        // Forgetting the server's users makes the stored session key unknown, so the server
        // answers "not logged in".
        SocialServer.reset();
        changeNickname(app, "Bowser");
        SdkTestSupport.waitFor("toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals("Failed to change the nickname, error: not logged in", ShadowToast.getTextOfLatestToast());
        // A failed change leaves the nickname from login, Player1.
        assertEquals("Player1", topLine(app));
    }

    @Test
    public void loginPayloadStoresSessionAndTellsDelegates() throws Exception {
        SdkTestSupport.startApp(false);
        PapayaSocialSdk.getInstance().addDelegate(recorder);
        // Positions are: kind 0, uid, session key, a number, nickname, and further fields, with
        // the push token in ninth place when present.
        handle("[0, 7, \"key7\", 3600, \"Nick\", 0, 12, 1, \"push\"]");
        SessionManager session = SessionManager.getInstance();
        assertTrue(session.isConnected());
        assertEquals("key7", session.getSessionKey());
        assertEquals("push", session.pushToken);
        // The login is written to the settings database under "session".
        assertTrue(DatabaseManager.getInstance().settingDB().kv("session").contains("key7"));
        // A second login for the same uid 7 sends only a session update and no account change.
        handle("[0, 7, \"key8\", 3600, \"Nick\", 0, 12, 0]");
        assertEquals(Arrays.asList("account 0->7", "session Nick", "session Nick"), events);
        // A negative value in the fourth place (-10) ends the connection even though the key is
        // new.
        handle("[0, 7, \"key9\", -10, \"Nick\"]");
        assertFalse(session.isConnected());
    }

    @Test
    public void friendsPayloadReplacesFriendList() throws Exception {
        SdkTestSupport.startApp(false);
        // Kind 1 carries the own uid and name, then uid/name pairs for the friends.
        handle("[1, 7, \"Me\", 8, \"Bob\", 9, \"Ann\"]");
        assertTrue(SessionManager.getInstance().isFriend(8));
        // Each friends payload replaces the list, so 8 disappears when it is left out.
        handle("[1, 7, \"Me\", 9, \"Ann\"]");
        assertFalse(SessionManager.getInstance().isFriend(8));
        assertTrue(SessionManager.getInstance().isFriend(9));
    }

    @Test
    public void nicknamePayloadUpdatesSession() throws Exception {
        SdkTestSupport.startApp(false);
        PapayaSocialSdk.getInstance().addDelegate(recorder);
        handle("[3, \"Yoshi\"]");
        // A nickname payload with no name still tells the delegates, and the session keeps
        // "Yoshi".
        handle("[3]");
        assertEquals(Arrays.asList("session Yoshi", "session Yoshi"), events);
    }

    @Test
    public void scoresPayloadOnlyWhenConnected() throws Exception {
        SdkTestSupport.startApp(false);
        PapayaSocialSdk.getInstance().addDelegate(recorder);
        // Scores sent before any login are dropped: the total stays 0 and no event fires.
        handle("[4, [\"\", 10, \"level\", 5]]");
        assertEquals(0, SessionManager.getInstance().getScore(null));
        assertTrue(events.isEmpty());
        handle("[0, 7, \"key7\", 3600, \"Nick\"]");
        // Removes the login's account and session lines so that only the score event is left to
        // check.
        events.clear();
        handle("[4, [\"\", 10, \"level\", 5]]");
        // Scores come as name/value pairs; the empty name holds the total, which getScore(null)
        // reads (10), and "level" holds 5.
        assertEquals(10, SessionManager.getInstance().getScore(null));
        assertEquals(5, SessionManager.getInstance().getScore("level"));
        assertEquals(Arrays.asList("score"), events);
    }

    @Test
    public void unknownPayloadTypeChangesNothing() throws Exception {
        SdkTestSupport.startApp(false);
        PapayaSocialSdk.getInstance().addDelegate(recorder);
        // Kind 99 with a login-shaped body must not log in.
        handle("[99, 7, \"key7\", 3600, \"Nick\"]");
        // A null payload must not throw and must not tell the delegates.
        PapayaSocialSdk.getInstance().handleResponse(null);
        assertEquals(0, SessionManager.getInstance().getUID());
        assertTrue(events.isEmpty());
    }

    @Test
    public void sessionSurvivesRestart() throws Exception {
        SdkTestSupport.startApp(false);
        handle("[0, 7, \"key7\", 3600, \"Nick\"]");
        handle("[1, 7, \"Nick\", 8, \"Bob\"]");
        SessionManager.getInstance().setScore("level", 5);
        // Writes session, friends and scores to the app's files, which resetSdk leaves in place.
        SessionManager.getInstance().save();
        // Only static state is cleared here, so the next start reads everything back from the
        // files.
        SdkTestSupport.resetSdk();
        SampleApp app = SdkTestSupport.startApp(false);
        SessionManager session = SessionManager.getInstance();
        assertTrue(session.isConnected());
        assertEquals(7, session.getUID());
        assertEquals("key7", session.getSessionKey());
        assertEquals(5, session.getScore("level"));
        assertTrue(session.isFriend(8));
        assertEquals("Nick", topLine(app));
    }
}
