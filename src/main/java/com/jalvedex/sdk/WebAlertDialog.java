/*
 * Shows an alert whose title, text, icon and up to three buttons come from a JSON context and
 * forwards button taps to a web view as JavaScript. Button positions map negative, neutral and
 * positive to indexes 0, 1 and 2 in both directions. Titles passed through setTitle count as
 * explicit. Icon-based default titles are written through super.setTitle, so they fill in only
 * when no explicit title exists.
 */
package com.jalvedex.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

final public class WebAlertDialog extends CustomDialog implements DialogInterface.OnClickListener, ViewIdHolder {

  private JsonObject buttonsSpec;

  private String viewId;
  private PapayaWebView webView;

  private String title;
  /**
   * Remembers the last icon code, so a later context without "icon" reuses it.
   */
  private int defaultIcon = -1;

  public WebAlertDialog(Context context) {
    super(context);
  }

  /* public */

  public String getViewId() {
    return viewId;
  }

  public PapayaWebView getWebView() {
    return webView;
  }

  public void onClick(DialogInterface dialog, int option) {
    PapayaWebView webView = getWebView();
    if (webView != null) {
      JsonArray buttons = HttpJsonUtils.getJsonArray(buttonsSpec, "buttons");

      int buttonIdx = -1;
      JsonObject buttonCtx = null;
      if (option == DialogInterface.BUTTON_NEGATIVE) {
        buttonIdx = 0;
      } else if (option == DialogInterface.BUTTON_NEUTRAL) {
        buttonIdx = 1;
      } else {
        // Any other option, including the positive button, is treated as index 2.
        buttonIdx = 2;
      }
      String callback = null;
      if (buttons != null) {
        buttonCtx = HttpJsonUtils.getJsonObject(buttons, buttonIdx);
        callback = HttpJsonUtils.getJsonString(buttonCtx, "action");
      }

      if (StringUtils.isEmpty(callback)) {
        callback = HttpJsonUtils.getJsonString(buttonsSpec, "action");
        if (StringUtils.isEmpty(callback))
          callback = "onAlertViewButtonTapped";
        // When neither the button nor the dialog gives an action, a middle-button tap in a dialog
        // with viewId "a1" runs onAlertViewButtonTapped('a1', 1). A null viewId becomes ''.
        webView.noWarnCallJS(callback, StringUtils.format("%s('%s', %d)", callback, viewId == null ? "" : viewId, buttonIdx));
      } else {
        // A per-button action is run as given, with no arguments added.
        webView.callJS(callback);
      }
      
    }
  }

  public void refreshWithCtx(JsonObject ctx) {
    buttonsSpec = ctx;
    // The title is set before the icon, so setIcon's default title only applies when this title is
    // empty.
    setTitle(HttpJsonUtils.getJsonString(ctx, "title"));
    
    String text = HttpJsonUtils.getJsonString(ctx, "text");
    if (text != null) {
      setMessage(text);
    }

    int icon = HttpJsonUtils.getJsonInt(ctx, "icon", defaultIcon);
    setIcon(icon);
    
    JsonArray buttons = HttpJsonUtils.getJsonArray(ctx, "buttons");
    if (buttons != null && buttons.length() > 0) {
      // Entries past the third are ignored, and empty button texts become "Unknown".
      for (int i = 0; i < Math.min(buttons.length(), 3); i++) {
        JsonObject button = HttpJsonUtils.getJsonObject(buttons, i);
        String title = HttpJsonUtils.getJsonString(button, "text");
        if (StringUtils.isEmpty(title)) {
          title = "Unknown";
        }
        if (i == 0) {
          setButton(DialogInterface.BUTTON_NEGATIVE, title, this);
        } else if (i == 1) {
          setButton(DialogInterface.BUTTON_NEUTRAL, title, this);
        } else if (i == 2) {
          setButton(DialogInterface.BUTTON_POSITIVE, title, this);
        }
      }
    } else {
      // Without buttons in the context, one OK button is placed at index 0.
      setButton(DialogInterface.BUTTON_NEGATIVE, Localizer.getString("button.ok"), this);
    }
  }
  
  // icon codes: -1 none, 0 check, 1 warning, 2 help
  public void setDefaultTitle(int icon) {
    this.defaultIcon = icon;
    if (StringUtils.isEmpty(this.title)) {
      switch (icon) {
      case -1:
        super.setTitle(null);
        break;
      case 0:
        ResourceLoader.drawable(getContext(), "alert_icon_check");
        super.setTitle(ResourceLoader.string("note"));
        break;
      case 1:
        ResourceLoader.drawable(getContext(), "alert_icon_warning");
        super.setTitle(ResourceLoader.string("warning"));
        break;
      case 2:
        ResourceLoader.drawable(getContext(), "alert_icon_help");
        super.setTitle(ResourceLoader.string("help"));
        break;
      default:
        super.setTitle(null);
      break;
      }
    }
  }

  public void setIcon(int icon) {
    Drawable d = null;
    setDefaultTitle(icon);
    switch (icon) {
    case -1:
      d = null;
      break;
    case 0:
      d = ResourceLoader.drawable(getContext(), "alert_icon_check");
      break;
    case 1:
      d = ResourceLoader.drawable(getContext(), "alert_icon_warning");
      break;
    case 2:
      d = ResourceLoader.drawable(getContext(), "alert_icon_help");
      break;
    }
    // Codes other than 0, 1 and 2 leave the drawable null, so the dialog shows no icon.
    super.setIcon(d);
  }
  
  public void setText(String text) {
    setMessage(text);
  }
  
  public void setTitle(String title) {
    this.title = title;
    super.setTitle(title);
  }

  public void setViewId(String viewId) {
    this.viewId = viewId;
  }

  public void setWebView(PapayaWebView webView) {
    this.webView = webView;
  }

  public void show() {
    if (buttonsSpec == null) {
      // A dialog shown before any refreshWithCtx still gets an OK button.
      setButton(DialogInterface.BUTTON_NEGATIVE, Localizer.getString("button.ok"), this);
    }
    super.show();
  }

}
