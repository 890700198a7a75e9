/*
 * Shows the friend list in an expandable list backed by FriendListAdapter and reports the chat
 * connection state with short toasts. onCreate registers the activity as a connection delegate and
 * as a resource consumer of the web cache and chat service, and onDestroy removes those
 * registrations. The default-cache registration and the adapter's paused flag follow onResume and
 * onPause. The options menu is the shared social menu, and its selections are passed to the SDK.
 */
package com.jalvedex.social;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.jalvedex.sdk.AndroidUtils;
import com.jalvedex.sdk.CacheRegistry;
import com.jalvedex.sdk.ChatClient;
import com.jalvedex.sdk.ChatService;
import com.jalvedex.sdk.ConnectionDelegate;
import com.jalvedex.sdk.FriendListAdapter;
import com.jalvedex.sdk.Localizer;
import com.jalvedex.sdk.ResourceConsumer;
import com.jalvedex.sdk.ResourceLoader;
import com.jalvedex.sdk.PapayaSocialSdk;
import com.jalvedex.sdk.SocialMenu;
import com.jalvedex.sdk.TitleHost;
import com.jalvedex.sdk.ToastHelper;

/**
 * 好友
 *
 * Lists friends grouped in an expandable list and shows connection state as a toast.
 */
public class PPYSocialFriendsActivity extends TitleHost implements ConnectionDelegate, ResourceConsumer {
  private FriendListAdapter friendsAdapter;
  /**
   * One toast is reused for all connection messages; it is null before onCreate and after
   * onDestroy, which is why both helpers check it.
   */
  private ToastHelper connectionToast;

  void hideConnectionToast() {
    if (connectionToast != null)
      connectionToast.cancel();
  }

  @Override
  public boolean isRunInMainThread() {
    return true;
  }

  @Override
  protected View myLayout() {
    return ResourceLoader.layout(this, "friend");
  }

  @Override
  public void onChatSessionIDUpdated(String oldID, String newID) {
    // A non-null new session ID hides any connecting or lost toast.
    if (newID != null)
      hideConnectionToast();
  }

  @Override
  public void onConnecting() {
    showConnectionToast(Localizer.getString("tip.connecting"));
  }

  @Override
  public void onConnectionEstablished() {
  }

  @Override
  public void onConnectionLost() {
    showConnectionToast(Localizer.getString("tip.connection.lost"));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (!PapayaSocialSdk.getInstance().isInitialized()) {
      AndroidUtils.toast(this, Localizer.getString("tip.sdk.not.initialized"), false);
      finish();
      return;
    }

    // Created with empty text; showConnectionToast sets the message each time.
    connectionToast = new ToastHelper(this, "", Toast.LENGTH_SHORT);

    ChatClient.addConnectionDelegate(this);
    PapayaSocialSdk.getInstance().getWebCache().registerResourceConsumer(this);
    ChatService.getInstance().registerResourceConsumer(this);

    ExpandableListView userList = (ExpandableListView) findViewById("friendlist");
    userList.setDivider(ResourceLoader.drawable("line"));
    userList.setChildDivider(ResourceLoader.drawable("line"));
    userList.setDividerHeight(1);
    friendsAdapter = new FriendListAdapter(this);
    userList.setAdapter(friendsAdapter);
    userList.setGroupIndicator(null);
    userList.setOnChildClickListener(friendsAdapter);
    // Any failure while opening the user group, such as an invalid group index, is ignored and the
    // list stays collapsed.
    try {
      userList.expandGroup(friendsAdapter.userGroupIndex());
    } catch (Exception e) {
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    SocialMenu.createOptionsMenu(menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    // Errors while unregistering are printed so that super.onDestroy still runs.
    try {
      ChatClient.removeConnectionDelegate(this);
      PapayaSocialSdk.getInstance().getWebCache().unregisterResourceConsumer(this);
      ChatService.getInstance().unregisterResourceConsumer(this);
      hideConnectionToast();
      connectionToast = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onDestroy();
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    // Every item is handled by the SDK, and the event is always reported as handled.
    PapayaSocialSdk.getInstance().onMenuItemSelected(this, item);
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    CacheRegistry.defaultCache.unregisterResourceConsumer(this);
    friendsAdapter.setPaused(true);
  }

  @Override
  protected void onResume() {
    super.onResume();

    CacheRegistry.defaultCache.registerResourceConsumer(this);
    friendsAdapter.setPaused(false);
  }

  void showConnectionToast(String message) {
    if (connectionToast != null) {
      // Setting the text on the same toast replaces the previous message instead of stacking a new
      // toast.
      connectionToast.setText(message);
      connectionToast.show();
    }
  }
}
