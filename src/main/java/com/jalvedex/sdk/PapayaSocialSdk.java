/*
 * The single SDK object behind the public social API: one instance is built in the static block
 * alongside the page-type map, and `init` must then run to fill in the application context, web
 * cache, databases and API key. `isInitialized` reports whether the API key has been set. Server
 * replies arrive through `handleResponse` as JSON arrays. Their first element picks an action that
 * updates `SessionManager` and then notifies the registered delegates. Score and newsfeed calls
 * build request URLs and queue them on the web cache. The show methods turn page types, URLs and
 * extras into an `Intent` for `ActivityLauncher.restartActivity`.
 */
package com.jalvedex.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialActivity;
import com.jalvedex.social.PPYSocialAppsActivity;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialCircleActivity;
import com.jalvedex.social.PPYSocialFriendsActivity;
import com.jalvedex.social.PPYSocialLocationActivity;
import com.jalvedex.social.PPYSocialMoreActivity;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.PPYSocialWelcomeActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * A singleton: the constructor is private and the only instance is created in the static block, so
 * callers reach it through `getInstance`. Its fields stay unset until `init` runs.
 */
public final class PapayaSocialSdk implements Disposable {
   /**
    * Maps the integer page type used by show and showLeaderboard to its page spec. Type 2 has no
    * entry, so show(context, 2) opens nothing.
    */
   private static final HashMap<Integer, PageSpec> pageTargets = new HashMap<Integer, PageSpec>(10);
   /**
    * Assigned once, at the end of the static block, after `pageTargets` is filled.
    */
   private static PapayaSocialSdk instance;
   /**
    * Stays null until `init` assigns it from the config, and `isInitialized` depends on that. A
    * key starting with "dev-" switches the session into dev mode.
    */
   private String apiKey;
   public String appName;
   /**
    * The application context, set by `init` and cleared by `dispose`. `init` redoes its setup
    * whenever the passed context's application context differs from this one.
    * `createOverlayMessage` returns null while it is null.
    */
   private Context appContext;
   private String packageName;
   /**
    * Device id from `PageSpec.getDeviceID`, which is the "emulator" placeholder when ANDROID_ID is
    * null or empty.
    */
   private String duid;
   private File databaseDir;
   private WebCache webCache;
   private LocalDatabase settingDatabase;
   private ScoreDatabase scoreDatabase;
   private AchievementDatabase achievementDatabase;
   /**
    * Created with the object, unlike the caches and databases, which only exist after `init`.
    */
   private UiHelper uiHelper = new UiHelper();
   /**
    * Listeners for account, session and score events. `addDelegate` and `removeDelegate` change it
    * under the object lock.
    */
   private ArrayList<PPYSocial.Delegate> delegates;
   /**
    * Per-name score databases, filled lazily by `getScoreDatabase(String)` and kept for the
    * object's lifetime.
    */
   private HashMap<String, ScoreDatabase> scoreDatabases;

   private PapayaSocialSdk() {
      this.delegates = new ArrayList<PPYSocial.Delegate>(4);
      this.scoreDatabases = new HashMap<String, ScoreDatabase>(4);
   }

   /**
    * Iterates over a copy of the delegate list, so a delegate that adds or removes delegates
    * inside its callback does not shift the loop. Each call has its own try block, so one throwing
    * delegate is logged and the rest are still called.
    */
   private void fireAccountChanged(int oldUID, int newUID) {
      ArrayList<PPYSocial.Delegate> safeDelegates = new ArrayList<PPYSocial.Delegate>(this.delegates);

      for(int i = 0; i < safeDelegates.size(); ++i) {
         try {
            PPYSocial.Delegate delegate = safeDelegates.get(i);
            delegate.onAccountChanged(oldUID, newUID);
         } catch (Exception e) {
            IoUtils.logger.w("Failed to invoke onAccountChanged: " + e);
         }
      }

      safeDelegates.clear();
   }

   /**
    * Same copy-then-call pattern as `fireAccountChanged`, used after score pairs are applied from
    * a type 4 response.
    */
   private void fireScoreUpdated() {
      ArrayList<PPYSocial.Delegate> safeDelegates = new ArrayList<PPYSocial.Delegate>(this.delegates);

      for(int i = 0; i < safeDelegates.size(); ++i) {
         try {
            PPYSocial.Delegate delegate = safeDelegates.get(i);
            delegate.onScoreUpdated();
         } catch (Exception e) {
            IoUtils.logger.w("Failed to invoke onScoreUpdated: " + e);
         }
      }

      safeDelegates.clear();
   }

   /**
    * Same copy-then-call pattern, fired after a login reply or a nickname change.
    */
   private void fireSessionUpdated() {
      ArrayList<PPYSocial.Delegate> safeDelegates = new ArrayList<PPYSocial.Delegate>(this.delegates);

      for(int i = 0; i < safeDelegates.size(); ++i) {
         try {
            PPYSocial.Delegate delegate = safeDelegates.get(i);
            delegate.onSessionUpdated();
         } catch (Exception e) {
            IoUtils.logger.w("Failed to invoke onSessionUpdated: " + e);
         }
      }

      safeDelegates.clear();
   }

   /**
    * Never null once the class is loaded, but the instance is unusable until `init` has run.
    */
   public static PapayaSocialSdk getInstance() {
      return instance;
   }

   /**
    * Registering a delegate that is already in the list, by `equals`, does nothing, so each
    * delegate is called at most once per event.
    */
   public final synchronized void addDelegate(PPYSocial.Delegate delegate) {
      if(!this.delegates.contains(delegate)) {
         this.delegates.add(delegate);
      }

   }

   /**
    * The dialog is built on the caller's context rather than the stored application context.
    */
   public final void addPayment(Context context, PPYPayment payment) {
      PaymentDialog dialog = new PaymentDialog(context, payment);
      dialog.show();
   }

   /**
    * Builds the overlay on the application context, so it returns null before `init` or after
    * `dispose`. The image is loaded from `imageUrl` by the network image view.
    */
   public final OverlayMessage createOverlayMessage(String imageUrl, String textMsg, View.OnClickListener onClickListener) {
      OverlayMessage messageView = null;
      if(this.appContext != null) {
         NetworkImageView imageView = new NetworkImageView(this.appContext);
         OverlayLayout layoutView = new OverlayLayout(this.appContext, imageView);
         imageView.setImageUrl(imageUrl);
         layoutView.getTextView().setText(textMsg);
         messageView = new OverlayMessage(this.appContext, layoutView);
         messageView.setOnClickListener(onClickListener);
      }

      return messageView;
   }

   /**
    * Relies on `init` having created `webCache`. Clearing `appContext` means a later `init` redoes
    * the full setup.
    */
   @Override
   public final void dispose() {
      this.webCache.dispose();
      this.uiHelper.dispose();
      this.appContext = null;
   }

   public final AchievementDatabase getAchievementDatabase() {
      return this.achievementDatabase;
   }

   public final void getAchievementList(PPYAchievementDelegate delegate) {
      new AchievementLoader(delegate).getAchievementList();
   }

   public final String getApiKey() {
      return this.apiKey;
   }

   public final String getAppID() {
      return this.packageName;
   }

   public final Context getApplicationContext() {
      return this.appContext;
   }

   public final String getDUID() {
      return this.duid;
   }

   public final File getDatabaseDir() {
      return this.databaseDir;
   }

   public final ScoreDatabase getScoreDatabase() {
      return this.scoreDatabase;
   }

   /**
    * A null or empty name gives the default database. Any other name gets a database named
    * "com.jalvedex.social.score" plus the MD5 of the name. It is created on first request and
    * cached, so repeated calls with the same name share one object.
    */
   public final ScoreDatabase getScoreDatabase(String name) {
      ScoreDatabase db;
      if(StringUtils.isEmpty(name)) {
         db = this.scoreDatabase;
      } else {
         db = this.scoreDatabases.get(name);
         if(db == null) {
            db = new ScoreDatabase("com.jalvedex.social.score" + IoUtils.md5(name));
            this.scoreDatabases.put(name, db);
         }
      }

      return db;
   }

   public final UiHelper getUIHelper() {
      return this.uiHelper;
   }

   public final WebCache getWebCache() {
      return this.webCache;
   }

   /**
    * Element 0 picks the action. Types without a case, such as 2, fall through to the empty
    * default and are ignored. Any exception while reading the payload is caught and logged
    * together with the payload.
    */
   public final void handleResponse(JsonArray array) {
      if(array != null) {
         SessionManager session = SessionManager.getInstance();

         try {
            int type = array.optInt(0);
            IoUtils.logger.d("handleResponse: %s", array);
            switch(type) {
            case -1:
               SessionHelper.getInstance().updatePages(array);
               return;
            // Login reply laid out as [0, uid, sessionKey, secondsToLive, nickname, _, appID,
            // devFlag, pushToken]; index 5 is not read. The expiry is an absolute time in seconds:
            // with now at 1,000,000 and a TTL of 3600 it becomes 1,003,600. The session is saved
            // before delegates run. An account change is reported only when the uid differs, and
            // always before the session update.
            case 0:
               int previousUID = session.getUID();
               session.setUID(array.optInt(1));
               session.setSessionKey(array.optString(2));
               session.setExpirationDate(System.currentTimeMillis() / 1000L + array.optInt(3));
               session.setNickname(array.optString(4));
               session.setAppID(array.optInt(6));
               session.setDev(array.optInt(7, 0) > 0);
               session.pushToken = array.optString(8, null);
               session.save();
               if(session.getUID() != previousUID) {
                  this.fireAccountChanged(previousUID, session.getUID());
               }

               this.fireSessionUpdated();
               return;
            case 1:
               // The whole reply array is handed over, type element included.
               session.reupdateFriendList(array);
               return;
            case 3:
               // Keeps the current nickname when element 1 is absent, then still notifies
               // delegates.
               session.setNickname(array.optString(1, session.getNickname()));
               this.fireSessionUpdated();
               return;
            case 4:
               // Ignored unless connected. Element 1 alternates names and values: [4, ["coins",
               // 120, "level", 3]] sets coins to 120 and level to 3, then fires one score event.
               if(session.isConnected()) {
                  // pairs of (score name, score value)
                  JsonArray scores = array.optJSONArray(1);

                  for(int i = 0; i < scores.length(); i += 2) {
                     session.setScore(scores.optString(i, null), scores.optInt(i + 1, 0));
                  }

                  this.fireScoreUpdated();
               }

               return;
            case 5:
               // Falls back to a 5000 duration, bottom gravity and 100 for the last argument when
               // those elements are absent.
               OverlayMessage.showTitleMessage(array.optString(1), array.optString(2), array.optString(3), array.optString(4), array.optInt(5, 5000), AndroidUtils.toGravity(array.optString(6, "bottom"), Gravity.BOTTOM), array.optInt(7, 100));
               return;
            case 6:
               // Same as type 5 without a title: the defaults are a 5000 duration, bottom gravity
               // and 100 for the last argument.
               OverlayMessage.showMessage(array.optString(1), array.optString(2), array.optString(3), array.optInt(4, 5000), AndroidUtils.toGravity(array.optString(5, "bottom"), Gravity.BOTTOM), array.optInt(6, 100));
               return;
            case 71:
               // Element 2 carries "gameID-phraseID": "12-7" gives game 12 and phrase 7. A flag of
               // 1 reports success with element 3. Any other flag, including a missing one,
               // reports failure.
               int successFlag = array.optInt(1, 0);
               String[] ids = array.optString(2).split("-");
               int gameID = StringUtils.intValue(ids[0]);
               int phraseID = StringUtils.intValue(ids[1]);
               if(successFlag == 1) {
                  ActivityLauncher.fireImageUploaded(gameID, phraseID, array.optInt(3));
               } else {
                  ActivityLauncher.fireImageUploadFailed(gameID, phraseID);
               }

               return;
            default:
            }
         } catch (Exception e) {
            IoUtils.logger.e("Failed to process payload %s: %s", array, e);
         }

      }
   }

   /**
    * A null or "auto" language switches to zh_CN only when the default locale is Chinese;
    * otherwise no switch is made. The locale file is reloaded on every call, but the rest runs
    * only for a new application context. A repeated `init` on the same app therefore keeps the
    * first API key and caches.
    */
   public final void init(Context context, PPYSocial.Config config) {
      AndroidUtils.prepareHandler(context.getApplicationContext());
      String lang = config.getPreferredLanguage();
      if(lang == null || "auto".equals(lang)) {
         Locale locale = Locale.getDefault();
         if(locale != null && "zh".equals(locale.getLanguage())) {
            lang = "zh_CN";
            Config.switchLang(lang);
         }
      } else {
         Config.switchLang(lang);
      }

      Localizer.load(Config.localeFile);
      if(this.appContext != context.getApplicationContext()) {
         this.appContext = context.getApplicationContext();
         Analytics.init();
         Analytics.trackPageView("/sdk_init");
         Analytics.trackEvent("sdk", "init", this.appContext.getPackageName(), 0);
         // Private directory "ppy_db", exposed through `getDatabaseDir`.
         this.databaseDir = this.appContext.getDir("ppy_db", Context.MODE_PRIVATE);
         this.webCache = new WebCache("ppy_cache", context);
         this.webCache.initCache();
         this.duid = PageSpec.getDeviceID(context);
         this.appContext.getResources().getDisplayMetrics();
         this.packageName = this.appContext.getPackageName();

         try {
            // If the label lookup fails, `appName` keeps its previous value and only an error is
            // logged.
            ApplicationInfo ai = this.appContext.getPackageManager().getApplicationInfo(this.appContext.getPackageName(), 0);
            this.appName = this.appContext.getPackageManager().getApplicationLabel(ai).toString();
         } catch (PackageManager.NameNotFoundException e) {
            IoUtils.logger.e("Failed to get application name");
         }

         boolean contentFound = false;

         try {
            // Scans the app's declared providers for the Papaya content provider to learn its
            // authority.
            PackageInfo packageInfo = this.appContext.getPackageManager().getPackageInfo(this.appContext.getPackageName(), PackageManager.GET_PROVIDERS);
            if(packageInfo.providers != null) {
               ProviderInfo[] providers = packageInfo.providers;
               int count = providers.length;

               for(int i = 0; i < count; ++i) {
                  ProviderInfo pi = providers[i];
                  if(pi != null && "com.jalvedex.social.PPYSocialContentProvider".equals(pi.name)) {
                     // The cache base URL is set only when the app's manifest declares the Papaya
                     // content provider; otherwise the existing cacheUrlPrefix is kept and an error is
                     // logged.
                     UrlConstants.cacheUrlPrefix = "content://" + pi.authority + "/cache/";
                     contentFound = true;
                     break;
                  }
               }
            }
         } catch (Exception e) {
            IoUtils.logger.e("Failed to read the configuration of PPYSocialContentProvider: %s", e);
         }

         if(!contentFound) {
            IoUtils.logger.e("Failed to find the configuration of PPYSocialContentProvider");
         }

         // The API key is stored here before the config, session and helper singletons are
         // initialised. The score, setting and achievement databases are created after those.
         this.apiKey = config.getApiKey();
         ConfigManager.getInstance().init(config);
         SessionManager.getInstance().setApiKey(this.apiKey);
         SessionHelper.getInstance().initialize();
         ChatService.getInstance();
         this.scoreDatabase = new ScoreDatabase("com.jalvedex.social.score");
         this.settingDatabase = DatabaseManager.getInstance().settingDB();
         this.achievementDatabase = new AchievementDatabase("com.jalvedex.social.achievement");
         // Dev mode is reset first, so a non-"dev-" key always ends with it off. "dev-abc" turns
         // it on and shows a toast.
         SessionManager.getInstance().setDev(false);
         if(this.apiKey.startsWith("dev-")) {
            SessionManager.getInstance().setDev(true);
            AndroidUtils.toast("Enabled dev mode of Papaya Social SDK", true);
         }

         // A stored "welcome_page" value above 0 means the welcome page was already seen, and
         // login is attempted right away. Otherwise the welcome activity opens 100 ms later, and
         // this branch does not call `tryLogin`.
         boolean welcomeSeen = this.settingDatabase.kvInt("welcome_page", 0) > 0;
         if(welcomeSeen) {
            this.webCache.tryLogin();
         } else {
            AndroidUtils.postDelayed(new Runnable() {
               @Override
               public final void run() {
                  // The welcome screen opens at "static_welcome" with no menu tip, no back
                  // navigation and no menu.
                  HashMap<String, Object> extras = new HashMap<String, Object>(2);
                  extras.put("menu_tip", Boolean.valueOf(false));
                  extras.put("backable", Boolean.valueOf(false));
                  extras.put("display_menu", Boolean.valueOf(false));
                  extras.put("init_url", "static_welcome");
                  // Reads `appContext` when the runnable executes, not when it was posted.
                  getInstance().showWebActivity(appContext, PPYSocialWelcomeActivity.class, null, false, extras);
               }
            }, 100L);
         }
      }

   }

   /**
    * True once any `init` has assigned a key. `dispose` does not reset it.
    */
   public final boolean isInitialized() {
      return this.apiKey != null;
   }

   public final void loadAchievement(int achievementID, PPYAchievementDelegate delegate) {
      new AchievementLoader(delegate).loadAchievement(achievementID);
   }

   /**
    * Each item id opens its screen unless the current context already is that activity, so the
    * same screen is not launched on top of itself. Item 2 goes through `showChat` and item 4
    * through `showLBS`.
    */
   public final void onMenuItemSelected(Context context, MenuItem item) {
      switch(item.getItemId()) {
      case 0:
         if(!(context instanceof PPYSocialActivity)) {
            this.showWebActivity(context, PPYSocialActivity.class, null);
         }
         break;
      case 1:
         if(!(context instanceof PPYSocialAppsActivity)) {
            this.showWebActivity(context, PPYSocialAppsActivity.class, null);
         }
         break;
      case 2:
         if(!(context instanceof PPYSocialFriendsActivity)) {
            this.showChat(context);
         }
         break;
      case 3:
         if(!(context instanceof PPYSocialMoreActivity)) {
            this.showWebActivity(context, PPYSocialMoreActivity.class, null);
         }
         break;
      case 4:
         if(!(context instanceof PPYSocialLocationActivity)) {
            this.showLBS(context);
         }
         break;
      case 5:
         if(!(context instanceof PPYSocialCircleActivity)) {
            this.showWebActivity(context, PPYSocialCircleActivity.class, null);
         }
         break;
      default:
         IoUtils.logger.w("unknown menu item id: " + item.getItemId());
      }

   }

   /**
    * Nothing is sent when `textMsg` is null. Both values are URL-encoded, so "hi there" becomes
    * "message=hi%20there". The request is inserted into the web cache as dispatchable.
    */
   public final void postNewsfeed(String textMsg, String url) {
      if(textMsg != null) {
         StringBuilder buf = (new StringBuilder("json_postnewsfeed?message=")).append(Uri.encode(textMsg));
         if(url != null) {
            buf.append("&uri=").append(Uri.encode(url));
         }

         WebRequest webRequest = new WebRequest(HttpJsonUtils.createURL(buf.toString(), Config.baseUrl), false);
         webRequest.setDispatchable(true);
         this.webCache.insertRequest(webRequest);
      }
   }

   /**
    * Uses the same lock as `addDelegate`.
    */
   public final synchronized void removeDelegate(PPYSocial.Delegate delegate) {
      this.delegates.remove(delegate);
   }

   /**
    * Payload type 0 sends the plain payload. Any other type sends the binary payload. The query is
    * queued and also returned to the caller.
    */
   public final PPYSocialQuery sendChallenge(PPYSocialChallengeRecord record, PPYSocialQuery.QueryDelegate delegate) {
      PPYSocialQuery query = new PPYSocialQuery("w_send_challenge", delegate);
      query.put("cid", record.getChallengeDefinitionID()).put("rid", record.getReceiverUserID()).put("msg", record.getMessage());
      if(record.getPayloadType() == 0) {
         query.put("payload", record.getPayload()).put("type", record.getPayloadType());
      } else {
         query.put("payload", record.getPayloadBinary()).put("type", record.getPayloadType());
      }

      this.submitQuery(query);
      return query;
   }

   /**
    * Sets an absolute value (update=1), unlike the increment sent by `updateScore`. For 500 and
    * "level 2" the URL is "json_updatescore?update=1&value=500&name=level%202". The value is also
    * added to the matching local score database (the default one for null) and stored in the
    * session.
    */
   public final void setScore(int score, String name) {
      StringBuilder url = (new StringBuilder("json_updatescore?update=1&value=")).append(score);
      if(name != null) {
         url.append("&name=").append(Uri.encode(name));
      }

      WebRequest webRequest = new WebRequest(HttpJsonUtils.createURL(url.toString(), Config.baseUrl), false);
      webRequest.setDispatchable(true);
      this.webCache.insertRequest(webRequest);
      this.getScoreDatabase(name).addScore(score);
      SessionManager.getInstance().setScore(name, score);
   }

   public final void show(Context context, int type) {
      PageSpec spec = pageTargets.get(Integer.valueOf(type));
      // An unmapped type makes spec null and opens nothing.
      if(spec != null) {
         this.showWebActivity(context, spec.targetClass, spec.url, spec.online);
      }
   }

   /**
    * Always opens the friends activity, with no target URL.
    */
   public final void showChat(Context context) {
      Intent intent = new Intent(context, PPYSocialFriendsActivity.class);
      ActivityLauncher.restartActivity(context, PPYSocialFriendsActivity.class, intent);
   }

   /**
    * Friends open their home page and other users their profile: uid 42, not a friend, gives
    * "static_userinfo?uid=42".
    */
   public final void showHome(Context context, int uid) {
      String url;
      if(SessionManager.getInstance().isFriend(uid)) {
         url = "static_home?uid=" + uid;
      } else {
         url = "static_userinfo?uid=" + uid;
      }

      this.showWebActivity(context, PPYSocialActivity.class, url);
   }

   public final void showLBS(Context context) {
      AndroidUtils.toast(context, "LBS is not enabled", false);
   }

   public final void showLBS(Context context, String url) {
      AndroidUtils.toast(context, "LBS is not enabled", false);
   }

   /**
    * A global board uses page type 5, which is online. Otherwise type 6 is used, the local board
    * opened with online false. A category is appended encoded, for example
    * "static_leaderboard?name=weekly".
    */
   public final void showLeaderboard(Context context, String category, boolean global) {
      PageSpec spec = pageTargets.get(global?Integer.valueOf(5):Integer.valueOf(6));
      String leaderboardUrl = spec.url;
      if(category != null) {
         leaderboardUrl = spec.url + "?name=" + Uri.encode(category);
      }

      this.showWebActivity(context, spec.targetClass, leaderboardUrl, spec.online);
   }

   public final void showURL(Context context, String url) {
      try {
         if(StringUtils.isNotEmpty(url)) {
            if(url.startsWith("chat://")) {
               this.showChat(context);
            } else if(url.startsWith("lbs://")) {
               this.showLBS(context);
            } else {
               this.showWebActivity(context, PPYSocialActivity.class, url);
            }

         }
      } catch (Exception e) {
      }
   }

   /**
    * Defaults to online with no extra values.
    */
   public final void showWebActivity(Context context, Class<? extends WebActivity> targetClass, String url) {
      this.showWebActivity(context, targetClass, url, true, null);
   }

   public final void showWebActivity(Context context, Class<? extends WebActivity> targetClass, String url, boolean online) {
      this.showWebActivity(context, targetClass, url, online, null);
   }

   /**
    * "target_url" is added only when `url` is non-null, while "online" is always set. Extras are
    * copied by runtime type. String is tested before CharSequence so strings use the String
    * overload. Null values are skipped. Anything that is not Serializable is logged and dropped.
    * Launch failures are logged, not thrown.
    */
   public final void showWebActivity(Context context, Class<? extends WebActivity> targetClass, String url, boolean online, Map<String, Object> extras) {
      try {
         Intent intent = new Intent(context, targetClass);
         if(url != null) {
            intent.putExtra("target_url", url);
         }

         intent.putExtra("online", online);
         if(extras != null) {
            Iterator<String> iterator = extras.keySet().iterator();

            while(iterator.hasNext()) {
               String key = iterator.next();
               Object obj = extras.get(key);
               if(obj != null) {
                  if(obj instanceof Integer) {
                     intent.putExtra(key, ((Integer)obj).intValue());
                  } else if(obj instanceof Double) {
                     intent.putExtra(key, ((Double)obj).doubleValue());
                  } else if(obj instanceof Boolean) {
                     intent.putExtra(key, ((Boolean)obj).booleanValue());
                  } else if(obj instanceof String) {
                     intent.putExtra(key, (String)obj);
                  } else if(obj instanceof CharSequence) {
                     intent.putExtra(key, (CharSequence)obj);
                  } else if(obj instanceof Serializable) {
                     intent.putExtra(key, (Serializable)obj);
                  } else {
                     IoUtils.logger.w("unsupported extra type: %s, %s", key, obj);
                  }
               }
            }
         }

         ActivityLauncher.restartActivity(context, targetClass, intent);
      } catch (Exception e) {
         IoUtils.logger.e("Failed to start activity: %s, %s", targetClass, e);
      }

   }

   /**
    * Appends the query to the web cache and returns the wrapping request, whereas score and
    * newsfeed requests use `insertRequest`.
    */
   public final QueryRequest submitQuery(PPYSocialQuery query) {
      QueryRequest request = new QueryRequest(query);
      this.webCache.appendRequest(request);
      return request;
   }

   /**
    * Sends the new challenge status for the sender's challenge and returns the queued query.
    */
   public final PPYSocialQuery updateChallengeStatus(int senderUserID, int newStatus, PPYSocialQuery.QueryDelegate delegate) {
      PPYSocialQuery query = new PPYSocialQuery("w_update_challenge_status", delegate);
      query.put("rid", senderUserID).put("status", newStatus);
      this.submitQuery(query);
      return query;
   }

   /**
    * Sends an increment (update=0) and adds it to the session's current score: 120 plus 30 stores
    * 150. Unlike `setScore`, no local score database is written.
    */
   public final void updateScore(int increment, String category) {
      StringBuilder url = (new StringBuilder("json_updatescore?update=0&value=")).append(increment);
      if(category != null) {
         url.append("&name=").append(Uri.encode(category));
      }

      WebRequest webRequest = new WebRequest(HttpJsonUtils.createURL(url.toString(), Config.baseUrl), false);
      webRequest.setDispatchable(true);
      this.webCache.insertRequest(webRequest);
      SessionManager sess = SessionManager.getInstance();
      sess.setScore(category, sess.getScore(category) + increment);
   }

   public final void uploadtoPicasa(Uri imagePath) {
   }

   static {
      // Page types for `show`. Type 2 is never registered, types 5 and 6 back `showLeaderboard`,
      // and type 6 alone opens offline.
      pageTargets.put(Integer.valueOf(0), new PageSpec("static_home", PPYSocialActivity.class, true));
      pageTargets.put(Integer.valueOf(1), new PageSpec("static_friends", PPYSocialActivity.class, true));
      pageTargets.put(Integer.valueOf(3), new PageSpec("static_mail", PPYSocialActivity.class, true));
      pageTargets.put(Integer.valueOf(4), new PageSpec("static_newavatarnavi", PPYSocialActivity.class, true));
      pageTargets.put(Integer.valueOf(7), new PageSpec("static_invite", PPYSocialMoreActivity.class, true));
      pageTargets.put(Integer.valueOf(5), new PageSpec("static_leaderboard", PPYSocialActivity.class, true));
      pageTargets.put(Integer.valueOf(6), new PageSpec("static_localleaderboard", PPYSocialActivity.class, false));
      pageTargets.put(Integer.valueOf(8), new PageSpec("static_achievement", PPYSocialActivity.class, true));
      pageTargets.put(Integer.valueOf(9), new PageSpec("static_mycircles", PPYSocialCircleActivity.class, true));
      // Created only after the map above is filled.
      instance = new PapayaSocialSdk();
   }

   /**
    * Describes a page by URL, activity class and online flag. It also holds static device and
    * network helpers used elsewhere in the SDK.
    */
   public static final class PageSpec {
      public String url;
      public Class targetClass;
      public boolean online;

      PageSpec(String url, Class targetClass, boolean online) {
         this.url = url;
         this.targetClass = targetClass;
         this.online = online;
      }

      /**
       * Returns the ANDROID_ID setting, or the literal "emulator" when it is null or empty.
       */
      public static String getDeviceID(Context context) {
         String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
         if(deviceID == null || deviceID.length() == 0) {
            deviceID = "emulator";
         }

         return deviceID;
      }

      /**
       * True for the "emulator" id fallback or for a device model of "sdk" or "google_sdk".
       */
      public static boolean isEmulator(Context context) {
         return getDeviceID(context).equals("emulator") || "sdk".equals(Build.MODEL) || "google_sdk".equals(Build.MODEL);
      }

      public static boolean isNetworkAvailable() {
         return isNetworkAvailable(null);
      }

      /**
       * With no context it uses the SDK's application context, so it reports false before `init`
       * or after `dispose`. Otherwise it checks that the active network is connected.
       */
      public static boolean isNetworkAvailable(Context context) {
         try {
            if(context == null) {
               context = PapayaSocialSdk.getInstance().getApplicationContext();
            }

            if(context == null) {
               return false;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(connectivityManager == null) {
               return false;
            }

            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnected();
         } catch (Exception e) {
            // assume a connection when the check itself fails
            return true;
         }
      }
   }
}
