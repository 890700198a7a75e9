package com.jalvedex.sdk;

import android.view.Menu;

/**
 * The SDK's options menu. The item ids are those PapayaSocialSdk.onMenuItemSelected handles:
 * 0 home, 1 apps, 2 chat, 3 more, 4 location, 5 circle.
 */
final public class SocialMenu {

  private static final String[] titles = {
    "menu.home", "menu.apps", "menu.chat", "menu.more", "menu.location", "menu.circle" };

  private SocialMenu() {
  }

  public static void createOptionsMenu(Menu menu) {
    for (int i = 0; i < titles.length; i++) {
      // Each item's id and order are its index, so reordering titles changes which action an id
      // triggers.
      menu.add(0, i, i, Localizer.getString(titles[i]));
    }
  }

}
