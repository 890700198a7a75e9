/*
 * Drives the SDK's web screens under Robolectric. Tests log in against the in-process server and
 * open each activity from the intent the SDK started. Because the shadow WebView only records URLs
 * and scripts, tests fire the WebViewClient callbacks by hand. The assertions look at the URLs
 * each view was given (Config.baseUrl + name + "?__m=android&__l=en"), the social-sid header, the
 * last script run, the page history the PapayaWebController keeps, dialogs and toasts. They also
 * cover single widgets such as alerts, the tab bar, the date picker, avatars and the toast helper.
 * fetch reads the server's real pages over HTTP to confirm what a URL returns.
 */
package com.jalvedex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.DatePicker;
import android.widget.TextView;

import com.free.snes.emu.Bugs.R;
import com.free.snes.emu.SampleApp;
import com.jalvedex.server.SocialServer;
import com.jalvedex.social.PPYSocialActivity;
import com.jalvedex.social.PPYSocialAppsActivity;
import com.jalvedex.social.PPYSocialCircleActivity;
import com.jalvedex.social.PPYSocialFriendsActivity;
import com.jalvedex.social.PPYSocialLocationActivity;
import com.jalvedex.social.PPYSocialMoreActivity;
import com.jalvedex.social.PPYSocialWelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SdkWebTest {

    /**
     * Resets server users and SDK statics, including the menu tip count, so each test's first web
     * screen behaves like a first run.
     */
    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
    }

    private static Intent next(Class<?> type) {
        // getNextStartedActivity removes the intent from the queue, so screens must be checked in
        // the order they were started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Robolectric does not launch started activities on its own, so the test builds the screen
     * from the SDK's intent and runs it through setup.
     */
    private static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, next(type)).setup().get();
    }

    /** The home screen as SampleApp's Home button opens it, logged in. */
    private static PPYSocialActivity home() throws Exception {
        // Goes through SampleApp's Home button so the SDK builds its own intent, rather than the
        // test building one.
        SdkTestSupport.loggedIn().findViewById(R.id.btn_home).performClick();
        return open(PPYSocialActivity.class);
    }

    /**
     * The controller's current view is the top of its page history, so the result changes after
     * slide commands and back.
     */
    private static PapayaWebView page(WebActivity activity) {
        return activity.getWebViewController().webView();
    }

    private static String loaded(PapayaWebView view) {
        // The shadow records the URL passed to the view without loading it.
        return shadowOf(view).getLastLoadedUrl();
    }

    /**
     * For example, "static_home" becomes Config.baseUrl + "static_home?__m=android&__l=en".
     */
    private static String pageUrl(String name) {
        return Config.baseUrl + name + "?__m=android&__l=en";
    }

    /**
     * The client the SDK installed; tests call it to act out the link and load events a real
     * WebView would send.
     */
    private static WebViewClient client(PapayaWebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /**
     * The most recent script the SDK evaluated in this view; each new call replaces it.
     */
    private static String js(PapayaWebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /** The page's events as a WebView gives them while it loads its page. */
    private static void load(PapayaWebView view) {
        // Both callbacks receive the URL that was loaded, so the SDK sees the start and finish of
        // a single load.
        client(view).onPageStarted(view, loaded(view), null);
        client(view).onPageFinished(view, loaded(view));
    }

    private static byte[] fetch(String url, String sid) throws Exception {
        // Reads from the in-process server. The session key goes in the social-sid header only
        // when it is given, because the welcome page is fetched without a session.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (sid != null) {
            connection.setRequestProperty("social-sid", sid);
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static List<View> windows(Activity activity) {
        // The views added to the activity's window; ToastHelper's view is found among them.
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    private static String noWarn(String type, String call) {
        // Builds the guard the SDK wraps around optional page callbacks, for example
        // noWarn("webappeared", "webappeared(true)") gives "if (typeof(webappeared) == 'function')
        // { webappeared(true); }".
        return "if (typeof(" + type + ") == 'function') { " + call + "; }";
    }

    @Test
    public void homeAndInviteFromSampleAppLoadTheServersPages() throws Exception {
        SampleApp app = SdkTestSupport.loggedIn();
        app.findViewById(R.id.btn_home).performClick();
        PapayaWebView view = page(open(PPYSocialActivity.class));
        assertEquals(pageUrl("static_home"), loaded(view));
        // Web pages are requested with the session key in a header, not in the URL.
        String sid = shadowOf(view).getLastAdditionalHttpHeaders().get("social-sid");
        assertEquals(SessionManager.getInstance().getSessionKey(), sid);
        String html = new String(fetch(loaded(view), sid), "UTF-8");
        // The server fills the page with the logged-in user's nickname, which is Player1 for a new
        // user.
        assertTrue(html, html.contains("<title>static_home</title>") && html.contains("<p>Player1</p>"));

        // Invite opens the more screen: static_more first in its history, static_invite shown.
        app.findViewById(R.id.btn_invite).performClick();
        PapayaWebController more = open(PPYSocialMoreActivity.class).getWebViewController();
        assertEquals(pageUrl("static_invite"), loaded(more.webView()));
        // The more screen's base page plus the invite page on top of it.
        assertEquals(2, more.getHistories().size());
        // Back with two pages pops one and reports that it handled the key.
        assertTrue(more.onBackClicked());
        assertEquals(pageUrl("static_more"), loaded(more.webView()));
        assertTrue(new String(fetch(loaded(more.webView()), sid), "UTF-8").contains("<title>static_more</title>"));
    }

    @Test
    public void titleBarShowsTheLoadedPagesTitle() throws Exception {
        PPYSocialActivity home = home();
        PapayaWebView view = page(home);
        TextView title = (TextView) home.findViewById("title_text");
        // The title stays hidden until a page has finished loading.
        assertEquals(View.GONE, title.getVisibility());
        load(view);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals(view.getTitle(), title.getText().toString());
        // findViewById here takes a name; the "webbase" view is where the controller puts its
        // pages.
        assertSame(home.findViewById("webbase"), home.getWebViewController().getMainView());
    }

    @Test
    public void loadingShowsWhileAPageLoadsAndThePageIsToldItLoaded() throws Exception {
        PapayaWebController controller = home().getWebViewController();
        PapayaWebView view = controller.webView();
        client(view).onPageStarted(view, loaded(view), null);
        // The loading overlay covers the period between a page's start and its finish.
        assertEquals(View.VISIBLE, controller.loadingView.getVisibility());
        assertEquals("Loading...", controller.loadingView.getPanel().getTextView().getText().toString());
        client(view).onPageFinished(view, loaded(view));
        assertEquals(View.GONE, controller.loadingView.getVisibility());
        // Finishing a load tells the page it appeared, with true for a fresh load.
        assertEquals(noWarn("webappeared", "webappeared(true)"), js(view));
        // callJS passes its text through without the guard.
        controller.callJS("refresh()");
        assertEquals("refresh()", js(view));
    }

    @Test
    public void welcomePageShowsBareAndEndsThroughItsScriptObject() throws Exception {
        SdkTestSupport.startApp(false);
        SdkTestSupport.waitFor("welcome screen",
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        PPYSocialWelcomeActivity welcome = open(PPYSocialWelcomeActivity.class);
        PapayaWebView view = page(welcome);
        assertEquals(pageUrl("static_welcome"), loaded(view));
        // There is no session before the welcome screen is done, so no social-sid header is sent.
        assertNull(shadowOf(view).getLastAdditionalHttpHeaders().get("social-sid"));
        assertTrue(new String(fetch(loaded(view), null), "UTF-8").contains("PapayaScript.finishWelcome()"));
        load(view);
        assertEquals(View.GONE, welcome.findViewById("title_text").getVisibility());
        // The welcome screen offers no options menu, and the back key below does not close it.
        assertFalse(welcome.onCreateOptionsMenu(new RoboMenu(welcome)));
        assertFalse(welcome.onPrepareOptionsMenu(new RoboMenu(welcome)));
        welcome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        welcome.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(welcome.isFinishing());

        ((PapayaWebView.PapayaScript) shadowOf(view).getJavascriptInterface("PapayaScript")).finishWelcome();
        assertTrue(welcome.isFinishing());
        // With welcome_page now 1, later starts skip the welcome screen.
        assertEquals(1, DatabaseManager.getInstance().settingDB().kvInt("welcome_page", 0));
        SdkTestSupport.waitFor("login", () -> SessionManager.getInstance().isConnected());
    }

    @Test
    public void aNewPageDropsWhatTheOldPageAskedOfTheScriptObject() throws Exception {
        PPYSocialActivity home = home();
        final PapayaWebView view = page(home);
        // Calls the bridge from another thread, as page scripts do, so the request waits for the
        // main looper.
        Thread bridge = new Thread(() -> view.getPapayaScript().finishWelcome());
        bridge.start();
        bridge.join();
        // A new page starts before the looper runs the queued request, and the request is dropped,
        // so the screen stays open.
        client(view).onPageStarted(view, loaded(view), null);
        ShadowLooper.idleMainLooper();
        assertFalse(home.isFinishing());
    }

    @Test
    public void aScreenOpenedBeforeTheLoginWaitsForTheSession() throws Exception {
        SampleApp app = SdkTestSupport.startApp(false);
        // Opening a screen while logged out is allowed, but its controller holds back the page
        // until a session exists.
        PapayaSocialSdk.getInstance().showWebActivity(app, PPYSocialAppsActivity.class, null);
        PapayaWebController apps = open(PPYSocialAppsActivity.class).getWebViewController();
        // No page view exists yet; the overlay below shows the connecting text instead.
        assertNull(apps.webView());
        assertEquals(View.VISIBLE, apps.loadingView.getVisibility());
        assertEquals("Connecting to the server...", apps.loadingView.getPanel().getTextView().getText().toString());
        // The web cache's login brings the session, and the screen then loads its page.
        PapayaSocialSdk.getInstance().getWebCache().tryLogin();
        SdkTestSupport.waitFor("page", () -> apps.webView() != null);
        assertEquals(pageUrl("static_moreapps"), loaded(apps.webView()));
    }

    @Test
    public void slideNewPageAddsAPageAndBackReturns() throws Exception {
        PPYSocialActivity home = home();
        PapayaWebController controller = home.getWebViewController();
        PapayaWebView first = controller.webView();
        // slidenewpage creates a new view for the named page and keeps the old one hidden in the
        // history.
        assertTrue(client(first).shouldOverrideUrlLoading(first, "papaya://slidenewpage?static_friends"));
        PapayaWebView second = controller.webView();
        assertNotSame(first, second);
        assertEquals(pageUrl("static_friends"), loaded(second));
        assertEquals(View.GONE, first.getVisibility());
        assertEquals(2, controller.getHistories().size());

        // The back key pops the top page and shows the earlier view again.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertSame(first, controller.webView());
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(1, controller.getHistories().size());
        // An earlier page shown again is told webappeared(false), unlike a fresh load.
        assertEquals(noWarn("webappeared", "webappeared(false)"), js(first));
        // With one page left the back key is the screen's own.
        assertFalse(controller.onBackClicked());
    }

    @Test
    public void linksReplaceReloadOrAddPagesByTheirCommand() throws Exception {
        PapayaWebController controller = home().getWebViewController();
        PapayaWebView home = controller.webView();
        // A plain link replaces the page; slideno does the same.
        assertTrue(client(home).shouldOverrideUrlLoading(home, Config.baseUrl + "static_mail"));
        PapayaWebView mail = controller.webView();
        assertEquals(pageUrl("static_mail"), loaded(mail));
        client(mail).shouldOverrideUrlLoading(mail, "papaya://slideno?static_leaderboard");
        // slideno replaces the current page, so the history still holds one page.
        assertEquals(1, controller.getHistories().size());
        assertEquals(pageUrl("static_leaderboard"), loaded(controller.webView()));
        // sliderefresh loads the page again in a view that is not reused.
        PapayaWebView board = controller.webView();
        client(board).shouldOverrideUrlLoading(board, "papaya://sliderefresh?static_leaderboard");
        assertEquals(1, controller.getHistories().size());
        assertEquals(pageUrl("static_leaderboard"), loaded(controller.webView()));
        assertNotSame(board, controller.webView());
        // A page no longer on top opens its links as new pages and cannot slide back.
        board = controller.webView();
        client(board).shouldOverrideUrlLoading(board, "papaya://slidenewpage?static_mail");
        client(board).shouldOverrideUrlLoading(board, "papaya://slideno?static_friends");
        // After slidenewpage the leaderboard view is no longer on top, so its slideno adds a page
        // instead of replacing one: three in all.
        assertEquals(3, controller.getHistories().size());
        client(board).shouldOverrideUrlLoading(board, "papaya://slideback");
        // slideback from a page that is not on top leaves the history unchanged.
        assertEquals(3, controller.getHistories().size());
        // A command's handler follows "~", its parameters "?".
        PapayaWebView top = controller.webView();
        client(top).shouldOverrideUrlLoading(top, "papaya://showalert~a1?x=1");
        // The handler name goes into the call, while the parameters after "?" do not.
        assertEquals("window.Papaya.alertShow_(a1)", js(top));
        client(top).shouldOverrideUrlLoading(top, "papaya://slideno?tel:123");
        // slideno with a tel: target adds no page.
        assertEquals(3, controller.getHistories().size());
    }

    @Test
    public void aFreedPageComesBackFromThePoolWithoutReloading() throws Exception {
        PapayaWebController controller = home().getWebViewController();
        PapayaWebView first = controller.webView();
        controller.openUrl("papaya://slidenewpage?static_mail");
        // The call returns how many hidden views it freed: here one, the home page under
        // static_mail.
        assertEquals(1, controller.forceFreeWebViews(-1));
        // A freed page keeps its history entry but loses its view.
        assertNull(controller.getHistories().getFirst().getWebView());
        assertTrue(controller.onBackClicked());
        // Back takes the same view object out of the pool, and its last URL is still static_home.
        assertSame(first, controller.webView());
        assertEquals(pageUrl("static_home"), loaded(first));
    }

    @Test
    public void switchTabOpensTheMatchingScreenAndMarketLinksLeave() throws Exception {
        PapayaWebView view = page(home());
        // switchtab opens the screen named after "~", with the page after "?" as its only page.
        client(view).shouldOverrideUrlLoading(view, "papaya://switchtab~apps?static_moreapps");
        PapayaWebController apps = open(PPYSocialAppsActivity.class).getWebViewController();
        assertEquals(pageUrl("static_moreapps"), loaded(apps.webView()));
        assertEquals(1, apps.getHistories().size());
        // The chat tab maps to the friends screen.
        client(view).shouldOverrideUrlLoading(view, "papaya://switchtab~chat");
        next(PPYSocialFriendsActivity.class);
        // Only the first "?" separates the command, so the market URL keeps its own query.
        client(view).shouldOverrideUrlLoading(view, "papaya://openMarket?market://details?id=com.x");
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.x", market.getDataString());
    }

    @Test
    public void menuMovesBetweenTheScreens() throws Exception {
        PPYSocialActivity home = home();
        Menu menu = new RoboMenu(home);
        assertTrue(home.onCreateOptionsMenu(menu));
        // The indices used below follow from these clicks: 0 home, 1 apps, 2 friends, 3 more, 4
        // location, 5 circles.
        assertEquals(6, menu.size());
        assertEquals("Circles", menu.getItem(5).getTitle().toString());
        shadowOf(home).clickMenuItem(0);
        // Choosing home from the home screen starts nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        shadowOf(home).clickMenuItem(1);
        PPYSocialAppsActivity apps = open(PPYSocialAppsActivity.class);
        assertEquals(pageUrl("static_moreapps"), loaded(page(apps)));
        shadowOf(apps).clickMenuItem(5);
        PPYSocialCircleActivity circle = open(PPYSocialCircleActivity.class);
        assertEquals(pageUrl("static_mycircles"), loaded(page(circle)));
        // The circle screen is clicked again after the more screen opens, because clicks go to the
        // activity object, not to the top screen.
        shadowOf(circle).clickMenuItem(3);
        assertEquals(pageUrl("static_more"), loaded(page(open(PPYSocialMoreActivity.class))));
        shadowOf(circle).clickMenuItem(2);
        next(PPYSocialFriendsActivity.class);
        shadowOf(circle).clickMenuItem(4);
        // On a web screen the location item shows this toast instead of opening a screen.
        assertEquals("LBS is not enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationScreenIsPlainAndOffersTheMenu() throws Exception {
        SdkTestSupport.loggedIn();
        // Built with no SDK intent, because this screen is not a web page.
        PPYSocialLocationActivity location = Robolectric.buildActivity(PPYSocialLocationActivity.class).setup().get();
        Menu menu = new RoboMenu(location);
        assertTrue(location.onCreateOptionsMenu(menu));
        assertEquals(6, menu.size());
        shadowOf(location).clickMenuItem(4);
        // On the location screen the location item does nothing, so no toast appears.
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(location).clickMenuItem(0);
        assertEquals(pageUrl("static_home"), loaded(page(open(PPYSocialActivity.class))));
    }

    @Test
    public void theFirstWebScreenTipsAboutTheMenu() throws Exception {
        home();
        // The tip is a toast whose view is an OverlayLayout.
        OverlayLayout tip = (OverlayLayout) ShadowToast.getLatestToast().getView();
        assertEquals("Press MENU for more", tip.getTextView().getText().toString());
    }

    @Test
    public void aResumedScreenTellsItsPageItAppeared() throws Exception {
        // Menu item 1 opens the apps screen.
        shadowOf(home()).clickMenuItem(1);
        ActivityController<PPYSocialAppsActivity> apps =
                Robolectric.buildActivity(PPYSocialAppsActivity.class, next(PPYSocialAppsActivity.class)).setup();
        PapayaWebView view = page(apps.get());
        load(view);
        // Pausing and resuming keeps the same view and tells its page it appeared again.
        apps.pause().resume();
        assertSame(view, page(apps.get()));
        assertEquals(noWarn("webappeared", "webappeared(false)"), js(view));
    }

    @Test
    public void aPageThatFailsToLoadShowsTheErrorDialog() throws Exception {
        PapayaWebController controller = home().getWebViewController();
        PapayaWebView view = controller.webView();
        // -2 is passed straight through as the WebView error code.
        client(view).onReceivedError(view, -2, "host lookup", loaded(view));
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Failed to load the page.",
                ((TextView) dialog.findViewById(ResourceLoader.id("dialog_message"))).getText().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // Where reloading is offered, Retry loads the failed page again.
        controller.setDialog(null);
        controller.setSupportReload(true);
        client(view).onReceivedError(view, -2, "host lookup", Config.baseUrl + "static_mail");
        dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Retry loads the failed URL in the same view, with the usual page parameters added.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(pageUrl("static_mail"), loaded(view));
    }

    @Test
    public void aPagesPictureIsSavedToPicturesAndPicasaReportsFailure() throws Exception {
        PapayaWebView view = page(home());
        // The text after "~" is the callback id, and the rest is a server path for the picture.
        client(view).shouldOverrideUrlLoading(view, "papaya://savetoalbum~cb1?getavatarhead?uid=1");
        // Saving runs in the background, so the test waits for the page to be told 1 with its
        // callback id.
        SdkTestSupport.waitFor("photo saved", () -> ("photosaved(1, \"cb1\")").equals(js(view)));
        // The file is named after the MD5 of the full picture URL, plus ".png".
        String name = IoUtils.md5(Config.baseUrl + "getavatarhead?uid=1") + ".png";
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name).exists());
        client(view).shouldOverrideUrlLoading(view, "papaya://uploadtopicasa~cb2?getavatarhead?uid=1");
        // The upload command reports 0 to its callback right away, with no waiting.
        assertEquals("picasaupload(0, \"cb2\")", js(view));
    }

    @Test
    public void aHeadPhotoFromTheCameraGoesToTheServer() throws Exception {
        PPYSocialActivity home = home();
        PapayaWebController controller = home.getWebViewController();
        client(controller.webView()).shouldOverrideUrlLoading(controller.webView(), "papaya://changehp");
        CustomDialog choice = (CustomDialog) ShadowDialog.getLatestDialog();
        // The first choice in the list is the camera.
        choice.getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The captured bitmap arrives in the result's "data" extra.
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The overlay stays up while the photo uploads and is hidden when the upload ends.
        assertEquals(View.VISIBLE, controller.loadingView.getVisibility());
        SdkTestSupport.waitFor("upload", () -> controller.loadingView.getVisibility() == View.GONE);
        // The server stores the photo as JPEG at quality 35 under uid 1, the user this login
        // created.
        assertArrayEquals(AndroidUtils.compressBitmap(photo, Bitmap.CompressFormat.JPEG, 35),
                fetch(Config.baseUrl + "getavatarhead?uid=1", null));
    }

    @Test
    public void aTallPictureIsScaledToFitItsBoxFromAFileOrBytes() throws Exception {
        // A 300x2400 PNG is 10 times taller than the 240 box.
        byte[] png = AndroidUtils.compressBitmap(Bitmap.createBitmap(300, 2400, Bitmap.Config.ARGB_8888),
                Bitmap.CompressFormat.PNG, 100);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tall.png");
        java.nio.file.Files.write(file.toPath(), png);
        Bitmap fromFile = AndroidUtils.createScaledBitmap(RuntimeEnvironment.getApplication().getContentResolver(),
                android.net.Uri.fromFile(file), 240, 240, true);
        Bitmap fromBytes = AndroidUtils.createScaledBitmap(png, 240, 240, true);
        // Both the URI path and the bytes path must produce no more than 480 pixels of height, the
        // bound the test accepts.
        assertTrue(fromFile.getHeight() + "", fromFile.getHeight() <= 480);
        assertTrue(fromBytes.getHeight() + "", fromBytes.getHeight() <= 480);
    }

    @Test
    public void anUnmappedPageTypeOpensNothing() throws Exception {
        // Page type 2 starts no screen, even with the welcome page already seen.
        PapayaSocialSdk.getInstance().show(SdkTestSupport.startApp(true), 2);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void scriptTextKeepsBackslashesAndBlankJsonArgumentsAreNone() {
        // Input a\'b\ comes out as a\\\'b\\: each backslash is doubled and the quote gets its own
        // backslash.
        assertEquals("a\\\\\\'b\\\\", HttpJsonUtils.escapeJS("a\\'b\\"));
        // Text holding only whitespace parses as no arguments instead of failing.
        assertEquals(0, HttpJsonUtils.parseJsonAsArray(" ").length);
    }

    @Test
    public void alertFromAJsonSpecShowsItsButtonsAndATapCallsThePage() throws Exception {
        PPYSocialActivity home = home();
        PapayaWebView view = page(home);
        WebAlertDialog alert = new WebAlertDialog(home);
        alert.setWebView(view);
        alert.setViewId("v1");
        // Buttons are given in order and map to negative, neutral and positive: No, Later, Yes.
        alert.refreshWithCtx(HttpJsonUtils.parseJsonObject("{\"title\":\"Hi\",\"text\":\"Sure?\",\"icon\":1,"
                + "\"buttons\":[{\"text\":\"No\"},{\"text\":\"Later\"},{\"text\":\"Yes\",\"action\":\"yes()\"}]}"));
        alert.show();
        assertEquals("No", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Later", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(View.VISIBLE, alert.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertTrue(alert.getButton(DialogInterface.BUTTON_POSITIVE).getBackground().getCurrent() instanceof NinePatchDrawable);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(alert.isShowing());
        // A button with no action reports its index (0 for No) and the view id through the guarded
        // callback.
        assertEquals(noWarn("onAlertViewButtonTapped", "onAlertViewButtonTapped('v1', 0)"), js(view));
        alert.show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A button that has an action runs that script as it stands.
        assertEquals("yes()", js(view));
    }

    @Test
    public void tabBarBuildsTabsFromItsContextAndReportsTaps() throws Exception {
        PPYSocialActivity home = home();
        // The bar is 60x40, so the three tabs do not fit and the strip has to scroll.
        TabBar bar = new TabBar(home, new AbsoluteLayout.LayoutParams(60, 40, 0, 0));
        final JsonObject[] tapped = new JsonObject[1];
        // The listener receives the tapped tab's own JSON object.
        TabBar.TabListener listener = (tabBar, idx, tab) -> tapped[0] = tab;
        bar.setDelegate(listener);
        bar.refreshWithCtx(HttpJsonUtils.parseJsonObject(
                "{\"tabs\":[{\"text\":\"Friends of mine\"},{\"text\":\"Everyone\",\"active\":1},{\"text\":\"Nearby places\"}]}"));
        // Child 0 is the scrolling strip holding the row of tabs; child 1 is checked below as the
        // left arrow.
        ScrollableView scroll = (ScrollableView) bar.getChildAt(0);
        ViewGroup tabs = (ViewGroup) scroll.getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        // "active":1 selects that tab when the bar is built.
        assertTrue(tabs.getChildAt(1).isSelected());
        tabs.getChildAt(2).performClick();
        assertEquals("Nearby places", HttpJsonUtils.getJsonString(tapped[0], "text"));
        // Selecting a tab by index also clears the tab selected before.
        bar.setActiveButton(2);
        assertTrue(tabs.getChildAt(2).isSelected() && !tabs.getChildAt(1).isSelected());
        // Scrolling the strip shows the left arrow.
        home.addContentView(bar, new ViewGroup.LayoutParams(60, 40));
        bar.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        // Layout has to happen before scrolling can take effect.
        bar.layout(0, 0, 60, 40);
        scroll.scrollTo(20, 0);
        assertEquals(View.VISIBLE, bar.getChildAt(1).getVisibility());
    }

    @Test
    public void datePickerStartsAtTheSpecsDateAndWritesThePickBack() throws Exception {
        PapayaWebView view = page(home());
        DatePickerHandler handler = new DatePickerHandler(view, HttpJsonUtils.parseJsonObject(
                "{\"initYear\":\"2020\",\"initMonth\":\"2\",\"initDay\":\"5\",\"action\":\"picked\",\"datetext\":\"when\"}"));
        DatePicker picker = handler.getDialog().getDatePicker();
        assertEquals(2020, picker.getYear());
        // initMonth is used as the picker's month index without any change.
        assertEquals(2, picker.getMonth());
        handler.onDateSet(picker, 2021, 0, 31);
        // The pick is written as an assignment to datetext, with month index 0 shown as its short
        // month name.
        assertEquals("when='Jan 31, 2021'", js(view));
    }

    @Test
    public void webDialogShowsAPageUntilClosed() throws Exception {
        WebDialog dialog = new WebDialog(home());
        // A bare page name expands to the full page URL.
        dialog.getController().openUrl("static_mail");
        PapayaWebView view = dialog.getController().webView();
        assertEquals(pageUrl("static_mail"), loaded(view));
        dialog.show();
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Close drops the controller and closes its view.
        assertNull(dialog.getController());
        assertTrue(view.isClosed());
    }

    @Test
    public void avatarImageComesFromTheServer() throws Exception {
        PPYSocialActivity home = home();
        // A second user under another key, so the avatar belongs to someone other than the
        // logged-in user.
        int uid = SocialServer.user("other-key", "other-device").uid;
        final AvatarImageView avatar = new AvatarImageView(home, uid);
        final URL url = HttpJsonUtils.createURL(AvatarImageView.composeImageUrl(uid));
        // The avatar is fetched in the background into WebConnection's cache.
        SdkTestSupport.waitFor("avatar", () -> WebConnection.getCachedBitmap(url, false) != null);
        // The view shows the cached bitmap object itself.
        assertSame(WebConnection.getCachedBitmap(url, false), ((BitmapDrawable) avatar.getDrawable()).getBitmap());
    }

    @Test
    public void toastStaysForItsDuration() throws Exception {
        PPYSocialActivity home = home();
        // 1000 is the time in milliseconds the toast stays on screen.
        ToastHelper toast = new ToastHelper(home, "Connecting", 1000);
        toast.show();
        // Changing the text after show updates the view that is already on screen.
        toast.setText("Connected");
        ViewGroup shown = (ViewGroup) windows(home).get(windows(home).size() - 1);
        assertEquals("Connected", ((TextView) shown.getChildAt(0)).getText().toString());
        // After the toast's time has passed on the looper clock, its view leaves the window.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(windows(home).contains(shown));
    }
}
