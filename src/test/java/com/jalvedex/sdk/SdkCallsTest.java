package com.jalvedex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.free.snes.emu.SampleApp;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PaymentService;
import com.jalvedex.server.GameCalls;
import com.jalvedex.server.SocialServer;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialActivity;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialCircleActivity;
import com.jalvedex.social.PPYSocialFriendsActivity;
import com.jalvedex.social.PPYSocialMoreActivity;
import com.jalvedex.social.PPYSocialQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {
    private PapayaSocialSdk sdk;
    private SampleApp app;
    private SocialServer.User me;
    private int scoreUpdates;
    private final PPYSocial.Delegate delegate = new PPYSocial.Delegate() {
        public void onSessionUpdated() {
        }

        public void onAccountChanged(int oldUID, int newUID) {
        }

        public void onScoreUpdated() {
            scoreUpdates++;
        }
    };

    /** Keeps a query's reply. */
    static final class Reply implements PPYSocialQuery.QueryDelegate, PPYAchievementDelegate {
        Object answer;
        String error;

        public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
            answer = response;
        }

        public void onQueryFailed(PPYSocialQuery query, String msg) {
            error = msg;
        }

        public void onListSuccess(JSONArray achievements) {
            answer = achievements;
        }

        public void onLoadSuccess(JSONObject achievement) {
            answer = achievement;
        }

        public void onFailed(String msg) {
            error = msg;
        }
    }

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = SdkTestSupport.loggedIn();
        sdk = PapayaSocialSdk.getInstance();
        sdk.addDelegate(delegate);
        me = SocialServer.userByUid(SessionManager.getInstance().getUID());
    }

    @After
    public void tearDown() {
        PaymentService.setPaid(false);
    }

    private Reply answered(final Reply reply) throws Exception {
        SdkTestSupport.waitFor("reply", () -> reply.answer != null || reply.error != null);
        return reply;
    }

    private SocialServer.User friend() throws Exception {
        SocialServer.User friend = SocialServer.user("other-key", "other-device");
        SocialServer.befriend(me.uid, friend.uid);
        sdk.getWebCache().tryLogin();
        SdkTestSupport.waitFor("friend", () -> SessionManager.getInstance().isFriend(friend.uid));
        return friend;
    }

    /** The activity a call starts. */
    private Intent opened(Runnable call) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        call.run();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertPage(Intent intent, Class<?> screen, String url, boolean online) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("target_url"));
        assertEquals(online, intent.getBooleanExtra("online", !online));
    }

    private static List<OverlayLayout> overlays() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<OverlayLayout> found = new ArrayList<OverlayLayout>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof FrameLayout && ((FrameLayout) view).getChildAt(0) instanceof OverlayLayout) {
                found.add((OverlayLayout) ((FrameLayout) view).getChildAt(0));
            }
        }
        return found;
    }

    private static int scoreRows(String dbName, int score) {
        File file = new File(PapayaSocialSdk.getInstance().getDatabaseDir(), dbName);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select count(*) from scores where score = ?", new String[]{String.valueOf(score)});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    @Test
    public void setScoreReachesServerDatabaseAndSession() throws Exception {
        // the worker is held off, as when it is busy, until all three are queued
        synchronized (sdk.getWebCache()) {
            sdk.setScore(100, "level 1");
            sdk.setScore(200, "level 1");
            sdk.setScore(300, "level 1");
        }
        assertEquals(300, SessionManager.getInstance().getScore("level 1"));
        SdkTestSupport.waitFor("scores payloads", () -> scoreUpdates == 3);
        assertEquals(Integer.valueOf(300), me.scores.get("level 1"));
        assertEquals(300, SessionManager.getInstance().getScore("level 1"));
        assertEquals(1, scoreRows("com.jalvedex.social.score" + IoUtils.md5("level 1"), 300));
    }

    @Test
    public void updateScoreAddsOnServerAndSessionTakesItsTotal() throws Exception {
        me.scores.put("", 100);
        sdk.updateScore(5, null);
        assertEquals(5, SessionManager.getInstance().getScore(null));
        SdkTestSupport.waitFor("scores payload", () -> scoreUpdates == 1);
        assertEquals(105, SessionManager.getInstance().getScore(null));
    }

    @Test
    public void scoreDatabaseIsOnePerName() {
        assertSame(sdk.getScoreDatabase(), sdk.getScoreDatabase(null));
        assertSame(sdk.getScoreDatabase(), sdk.getScoreDatabase(""));
        assertSame(sdk.getScoreDatabase("a"), sdk.getScoreDatabase("a"));
        assertNotSame(sdk.getScoreDatabase("a"), sdk.getScoreDatabase("b"));
        sdk.setScore(7, null);
        sdk.setScore(8, "a");
        assertEquals(1, scoreRows("com.jalvedex.social.score", 7));
        assertEquals(0, scoreRows("com.jalvedex.social.score", 8));
        assertEquals(1, scoreRows("com.jalvedex.social.score" + IoUtils.md5("a"), 8));
    }

    @Test
    public void showLeaderboardOpensGlobalOrLocalPageWithCategory() {
        assertPage(opened(() -> sdk.showLeaderboard(app, "boss", true)), PPYSocialActivity.class, "static_leaderboard?name=boss", true);
        assertPage(opened(() -> sdk.showLeaderboard(app, null, false)), PPYSocialActivity.class, "static_localleaderboard", false);
    }

    @Test
    public void showOpensEveryPageOfItsTable() {
        Object[][] table = {
            {0, "static_home", PPYSocialActivity.class}, {1, "static_friends", PPYSocialActivity.class},
            {3, "static_mail", PPYSocialActivity.class}, {4, "static_newavatarnavi", PPYSocialActivity.class},
            {5, "static_leaderboard", PPYSocialActivity.class}, {6, "static_localleaderboard", PPYSocialActivity.class},
            {7, "static_invite", PPYSocialMoreActivity.class}, {8, "static_achievement", PPYSocialActivity.class},
            {9, "static_mycircles", PPYSocialCircleActivity.class}};
        for (Object[] row : table) {
            int type = (Integer) row[0];
            assertPage(opened(() -> sdk.show(app, type)), (Class<?>) row[2], (String) row[1], type != 6);
        }
    }

    @Test
    public void showHomeOpensHomeOfFriendElseUserInfo() throws Exception {
        SocialServer.User friend = friend();
        assertPage(opened(() -> sdk.showHome(app, friend.uid)), PPYSocialActivity.class, "static_home?uid=" + friend.uid, true);
        assertPage(opened(() -> sdk.showHome(app, 99)), PPYSocialActivity.class, "static_userinfo?uid=99", true);
    }

    @Test
    public void showUrlOpensChatLbsOrPage() {
        assertEquals(PPYSocialFriendsActivity.class.getName(), opened(() -> sdk.showURL(app, "chat://")).getComponent().getClassName());
        assertNull(opened(() -> sdk.showURL(app, "lbs://here")));
        assertEquals("LBS is not enabled", ShadowToast.getTextOfLatestToast());
        assertPage(opened(() -> sdk.showURL(app, "static_mail")), PPYSocialActivity.class, "static_mail", true);
    }

    @Test
    public void postNewsfeedReachesServerAndNullTextDoesNothing() throws Exception {
        sdk.postNewsfeed(null, "static_home");
        sdk.postNewsfeed("got 100", "static_leaderboard");
        sdk.postNewsfeed("got 200", null);
        sdk.postNewsfeed("got 300", null);
        SdkTestSupport.waitFor("newsfeeds", () -> GameCalls.newsfeeds.size() == 3);
        Thread.sleep(200);
        assertEquals(3, GameCalls.newsfeeds.size());
        GameCalls.Newsfeed feed = GameCalls.newsfeeds.get(0);
        assertEquals(me.uid, feed.uid);
        assertEquals("got 100", feed.message);
        assertEquals("static_leaderboard", feed.uri);
        assertEquals("got 200", GameCalls.newsfeeds.get(1).message);
        assertEquals("got 300", GameCalls.newsfeeds.get(2).message);
    }

    @Test
    public void sendChallengeWithTextPayloadReachesServerAndReplies() throws Exception {
        SocialServer.User friend = friend();
        PPYSocialChallengeRecord record = new PPYSocialChallengeRecord(7, friend.uid, "beat this");
        record.setPayload("level=3");
        Reply reply = new Reply();
        sdk.sendChallenge(record, reply);
        assertEquals(1, ((JSONObject) answered(reply).answer).getInt("id"));
        GameCalls.Challenge challenge = GameCalls.challenges.get(0);
        assertEquals(me.uid, challenge.senderUid);
        assertEquals(friend.uid, challenge.receiverUid);
        assertEquals(7, challenge.definitionId);
        assertEquals("beat this", challenge.message);
        assertEquals(0, challenge.type);
        assertEquals("level=3", challenge.payload);
    }

    @Test
    public void sendChallengeWithBinaryPayloadReachesServer() throws Exception {
        SocialServer.User friend = friend();
        PPYSocialChallengeRecord record = new PPYSocialChallengeRecord(8, friend.uid, "replay");
        byte[] data = {0, 1, -2, 127, '&', '='};
        record.setPayloadBinary(data);
        Reply reply = new Reply();
        sdk.sendChallenge(record, reply);
        assertEquals(1, ((JSONObject) answered(reply).answer).getInt("id"));
        GameCalls.Challenge challenge = GameCalls.challenges.get(0);
        assertEquals(1, challenge.type);
        assertArrayEquals(data, Base64.getDecoder().decode(challenge.payload));
    }

    @Test
    public void updateChallengeStatusReachesServerAndReplies() throws Exception {
        SocialServer.User friend = friend();
        GameCalls.Challenge challenge = new GameCalls.Challenge();
        challenge.senderUid = friend.uid;
        challenge.receiverUid = me.uid;
        GameCalls.challenges.add(challenge);
        Reply reply = new Reply();
        sdk.updateChallengeStatus(friend.uid, 2, reply);
        assertEquals(1, ((JSONObject) answered(reply).answer).getInt("updated"));
        assertEquals(2, challenge.status);
    }

    @Test
    public void achievementListComesFromServer() throws Exception {
        GameCalls.achievements.put(1, new JSONObject("{\"id\": 1, \"title\": \"First blood\"}"));
        GameCalls.achievements.put(2, new JSONObject("{\"id\": 2, \"title\": \"Boss\"}"));
        Reply reply = new Reply();
        sdk.getAchievementList(reply);
        JSONArray list = (JSONArray) answered(reply).answer;
        assertEquals(2, list.length());
        assertEquals("Boss", list.getJSONObject(1).getString("title"));
    }

    @Test
    public void loadAchievementAnswersItOrFails() throws Exception {
        GameCalls.achievements.put(2, new JSONObject("{\"id\": 2, \"title\": \"Boss\"}"));
        Reply reply = new Reply();
        sdk.loadAchievement(2, reply);
        assertEquals("Boss", ((JSONObject) answered(reply).answer).getString("title"));
        Reply missing = new Reply();
        sdk.loadAchievement(3, missing);
        assertTrue(answered(missing).error.contains("no achievement 3"));
    }

    @Test
    public void addPaymentShowsDialogAndGrantsOnlyWhenPaid() {
        final String[] outcome = new String[1];
        PPYPayment payment = new PPYPayment("Extra lives", "Five more lives", 100, new PPYPayment.Delegate() {
            public void onPaymentFinished(PPYPayment payment) {
                outcome[0] = "paid";
            }

            public void onPaymentFailed(PPYPayment payment, String msg) {
                outcome[0] = msg;
            }
        });
        sdk.addPayment(app, payment);
        PaymentDialog dialog = (PaymentDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Extra lives", dialog.titleView.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Localizer.getString("payment.unpaid"), outcome[0]);
        PaymentService.setPaid(true);
        sdk.addPayment(app, payment);
        ((PaymentDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("paid", outcome[0]);
    }

    @Test
    public void createOverlayMessageShowsItsViewAndClicks() {
        final boolean[] clicked = new boolean[1];
        OverlayMessage message = sdk.createOverlayMessage("static_avatar", "Hello", v -> clicked[0] = true);
        message.show(0, 80, 100);
        OverlayLayout view = overlays().get(0);
        assertEquals("Hello", view.getTextView().getText().toString());
        view.performClick();
        assertTrue(clicked[0]);
        message.hide();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void overlayPayloadsShowMessagesThatOpenTheirUrl() throws Exception {
        sdk.handleResponse(new JsonArray("[5, \"static_avatar\", \"Level up\", \"You reached 3\", \"static_mail\", 1000, \"top\", 50]"));
        OverlayLayout view = overlays().get(0);
        assertEquals("Level up\nYou reached 3", view.getTextView().getText().toString());
        assertPage(opened(() -> view.performClick()), PPYSocialActivity.class, "static_mail", true);
        assertTrue(overlays().isEmpty());
        sdk.handleResponse(new JsonArray("[6, \"static_avatar\", \"Hi\", \"\", 1000]"));
        assertEquals("Hi", overlays().get(0).getTextView().getText().toString());
        SdkTestSupport.waitFor("message hidden", () -> overlays().isEmpty());
    }

    @Test
    public void imageUploadPayloadReachesOpenPages() throws Exception {
        Intent intent = opened(() -> sdk.show(app, 0));
        WebActivity home = (WebActivity) Robolectric.buildActivity(PPYSocialActivity.class, intent).setup().get();
        PapayaWebView page = home.getWebViewController().webView();
        sdk.handleResponse(new JsonArray("[71, 1, \"3-4\", 55]"));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("imageuploaded(3, 4, 55)"));
        sdk.handleResponse(new JsonArray("[71, 0, \"3-4\"]"));
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("imageuploadfailed(3, 4)"));
    }
}
