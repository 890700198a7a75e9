/*
 * Activity that hosts a PapayaWebController built over the "webbase" layout and configured from
 * intent extras. onCreate reads backable, init_url, display_menu and online, then creates and
 * configures the controller. onResume hands the controller to ResumeManager and opens either
 * target_url or the init URL. Both finish and onDestroy dispose the controller, and finish first
 * stops location.
 */
package com.jalvedex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

public abstract class WebActivity extends TitleHost
  implements WebHost
{
  private PapayaWebController webViewController;
  private String initUrl;
  protected boolean backable = true;

  protected boolean displayMenu = true;

  /**
   * The main view is detached from its parent before disposal. The field is cleared even if either
   * step throws, so a second call does nothing.
   */
  private void disposeController()
  {
    try
    {
      if (this.webViewController != null) {
        AndroidUtils.removeFromSuperView(this.webViewController.getMainView());
        this.webViewController.dispose();
      }
    }
    catch (Exception e)
    {
    }
    this.webViewController = null;
  }

  /**
   * The error code is not used; the same localized upload-failure toast appears for every error.
   */
  public void connectionFailed(WebConnection req, int errorCode) {
    this.webViewController.hideLoading();
    AndroidUtils.toast(this, Localizer.getString("tip.fail.upload.photo"), false);
  }

  public void connectionFinished(WebConnection req) {
    this.webViewController.hideLoading();
  }

  public void finish()
  {
    try {
      // Location is stopped with true here and with false in onPause. Exceptions are ignored so
      // that disposal and super.finish still run.
      this.webViewController.stopLocation(true);
    }
    catch (Exception e) {
    }
    disposeController();
    super.finish();
  }

  public Activity getActivity() {
    return this;
  }

  protected String getDefaultInitUrl() {
    return "static_home";
  }

  protected String getInitUrl() {
    return this.initUrl;
  }
  public String getTabName() {
    return "";
  }

  public String getWebServerPrefix() {
    return Config.webServerPrefix;
  }

  public PapayaWebController getWebViewController() {
    return this.webViewController; }

  protected View myLayout() {
    return ResourceLoader.layout(this, "webbase");
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    ActivityLauncher.onActivityResult(this, requestCode, resultCode, data); }

  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    this.webViewController.onOrientationChanged(newConfig.orientation);
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without an initialized SDK the activity shows a tip and finishes before any controller
    // exists.
    if (!(PapayaSocialSdk.getInstance().isInitialized())) {
      AndroidUtils.toast(this, Localizer.getString("tip.sdk.not.initialized"), false);
      finish();
      return;
    }

    Intent intent = getIntent();
    this.backable = intent.getBooleanExtra("backable", true);
    this.initUrl = intent.getStringExtra("init_url");
    this.displayMenu = intent.getBooleanExtra("display_menu", true);

    // An absent or empty init_url falls back to getDefaultInitUrl, which returns "static_home"
    // unless overridden.
    if (StringUtils.isEmpty(this.initUrl)) {
      this.initUrl = getDefaultInitUrl();
    }

    // prepareWebViewController reads getInitUrl, so initUrl must be resolved first. Subclasses may
    // override it to supply a different controller.
    this.webViewController = prepareWebViewController();

    this.webViewController.setDefaultTitle(title());
    this.webViewController.setActivityContext(this);
    // The "online" extra, true by default, sets the controller's requireSid flag.
    boolean requireSid = intent.getBooleanExtra("online", true);
    this.webViewController.setRequireSid(requireSid);
    AndroidUtils.showMenuTip(this);
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    // Returning false when display_menu was false keeps the options menu from showing.
    if (!(this.displayMenu)) return false;

    SocialMenu.createOptionsMenu(menu);
    return true;
  }

  public void onDestroy()
  {
    disposeController();
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key: the controller may consume it, and a non-backable activity swallows it.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if ((this.webViewController != null) && (this.webViewController.onBackClicked())) return true;
      if (!(this.backable)) return true;
      return super.onKeyDown(keyCode, event);
    }
    return super.onKeyDown(keyCode, event);
  }

  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    PapayaSocialSdk.getInstance().onMenuItemSelected(this, item);
    return true; }

  protected void onPause()
  {
    super.onPause();
    try {
      this.webViewController.stopLocation(false);
    }
    catch (Exception e)
    {
    }
  }

  protected void onResume()
  {
    super.onResume();
    Intent intent = getIntent();
    String targetUrl = intent.getStringExtra("target_url");

    // The controller is handed to ResumeManager before any URL is opened.
    ResumeManager.getInstance().resume(this.webViewController);

    if (StringUtils.isNotEmpty(targetUrl)) {
      if (!(targetUrl.equals("papaya://slidenewpage?" + this.initUrl)))
        openUrl(targetUrl);
      else
        this.webViewController.openInitUrlIfPossible();
    }
    else
      this.webViewController.openInitUrlIfPossible();
  }

  public void openUrl(String url)
  {
    this.webViewController.openUrl(url);
  }

  protected PapayaWebController prepareWebViewController() {
    return new PapayaWebController((RelativeLayout)findViewById(ResourceLoader.id("webbase")), getInitUrl());
  }

  public void showInfo(String info) {
    Toast.makeText(this, info, Toast.LENGTH_LONG).show();
  }
}
