/*
 * Shows one chat entry at a time (a friend, a chat room or a private chat) with its message list,
 * text input, emoticon panel and photo sending. The entry on screen is held in currentCard, and
 * refreshWithCard is the one path that changes it: it moves the monitor registration and the
 * chat-active flag from the old entry to the new one, then rebuilds the action menu, top bar and
 * message adapter. Entries come from the shared SessionManager; onResume picks one from the
 * intent's listIdx and cardIdx, and data-state changes on that entry call back into
 * onDataStateChanged to redraw. Options-menu items and dialogs use small integer ids that
 * onPrepareOptionsMenu, onMenuItemSelected, onCreateDialog and onPrepareDialog must keep in step,
 * and a lost connection closes the screen.
 */
package com.jalvedex.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.sdk.ActionMenu;
import com.jalvedex.sdk.AndroidUtils;
import com.jalvedex.sdk.CacheRegistry;
import com.jalvedex.sdk.ChatEntry;
import com.jalvedex.sdk.ChatService;
import com.jalvedex.sdk.ChatInputView;
import com.jalvedex.sdk.ChatRoom;
import com.jalvedex.sdk.ChatTopBar;
import com.jalvedex.sdk.ChatUser;
import com.jalvedex.sdk.ChatRoomUserListView;
import com.jalvedex.sdk.ChatClient;
import com.jalvedex.sdk.ConnectionDelegate;
import com.jalvedex.sdk.CustomDialog;
import com.jalvedex.sdk.DataStateListener;
import com.jalvedex.sdk.EmoticonGrid;
import com.jalvedex.sdk.IoUtils;
import com.jalvedex.sdk.Localizer;
import com.jalvedex.sdk.MessageListAdapter;
import com.jalvedex.sdk.ObservableData;
import com.jalvedex.sdk.PrivateChat;
import com.jalvedex.sdk.ResourceConsumer;
import com.jalvedex.sdk.ResourceLoader;
import com.jalvedex.sdk.SessionManager;
import com.jalvedex.sdk.PapayaSocialSdk;
import com.jalvedex.sdk.SocialUser;
import com.jalvedex.sdk.StringUtils;
import com.jalvedex.sdk.TitleHost;

public final class PPYSocialChatActivity extends TitleHost implements DialogInterface.OnClickListener,
    ActionMenu.ActionDelegate, ConnectionDelegate, ChatTopBar.CardSwitchDelegate,
    ChatRoomUserListView.UserSelectDelegate, EmoticonGrid.EmoticonDelegate, ResourceConsumer, DataStateListener {
  private ListView messageList;
  private ChatInputView chatInput;
  private ImageButton emoticonButton;
  private ActionMenu actionMenu;
  private MessageListAdapter messageAdapter;
  /**
   * Entry shown now, changed only through refreshWithCard so that this activity stays registered
   * as its monitor; it is null until the first refresh succeeds.
   */
  private ChatEntry currentCard;
  private ChatTopBar chatTopBar;

  @Override
  public boolean isRunInMainThread() {
    return true;
  }

  @Override
  protected View myLayout() {
    return ResourceLoader.layout(this, "imchat");
  }

  /**
   * Handles a choice from the per-user action menu opened from the chat-room user list: id 1 opens
   * that user's home and id 2 starts or resumes a private chat; other ids do nothing here.
   */
  @Override
  public void onActionSelected(ActionMenu actionMenu, ActionMenu.Action action) {
    ChatUser card = (ChatUser) actionMenu.targetCard;
    SessionManager sm = SessionManager.getInstance();
    if (card != null) {
      switch (action.id) {
      case 1:
        PapayaSocialSdk.getInstance().showHome(this, card.userId);
        break;
      case 2:
        int uid = card.userId;
        // Closes the chat-room user list dialog (id 1) before switching the screen to the private
        // chat.
        dismissDialog(1);
        // With the id in knownUserIds, onPrepareOptionsMenu offers the "disallow" item for this
        // private chat.
        sm.knownUserIds.add(uid);
        // An existing chat for this user (the friend's card, or the private chat of this session)
        // is reused, so repeated choices never create a second private chat for it.
        ChatEntry pc = sm.socialUsers.findByUID(uid);
        if (pc == null)
          pc = sm.privateChats.findBySID(card.sessionId);
        if (pc == null) {
          PrivateChat newPC = new PrivateChat();
          newPC.userId = uid;
          newPC.userName = card.userName;
          newPC.sessionId = card.sessionId;
          sm.privateChats.add(newPC);
          pc = newPC;
        }
        // Already in the recent list when chosen before: add() keeps a single entry.
        sm.chatEntries.add(pc);
        // Switches currentCard to the chat first, so the fire on pc below also reaches this
        // activity as its monitor and redraws it through onDataStateChanged.
        refreshWithCard(pc);
        pc.fireDataStateChanged();
        sm.fireDataStateChanged();
        break;
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 is the camera, whose small bitmap comes in the "data" extra; 2 is a gallery
    // pick, loaded through the helper with a 240 by 240 limit. A cancelled result leaves bmp null
    // and nothing is sent; any exception, such as missing intent data, ends in the failure toast.
    try {
      Bitmap bmp = null;
      if (resultCode == Activity.RESULT_OK) {
        switch (requestCode) {
        case 1:
          bmp = (Bitmap) data.getExtras().get("data");
          break;
        case 2:
          Uri uri = data.getData();
          bmp = AndroidUtils.createScaledBitmap(getContentResolver(), uri, 240, 240, true);
          break;
        }
      }
      if (bmp != null) {
        // Encodes as JPEG at quality 35; an empty or null result is not sent.
        byte[] bytes = AndroidUtils.compressBitmap(bmp, Bitmap.CompressFormat.JPEG, 35);
        if (bytes != null && bytes.length > 0)
          ChatService.getInstance().sendPhoto(currentCard, bytes, "jpg");
        // The bitmap is freed once its bytes exist, whether or not they were sent.
        bmp.recycle();
      }
    } catch (Exception e) {
      AndroidUtils.toast(Localizer.getString("tip.fail.send.photo"), false);
    }
  }

  @Override
  public void onCardSwitched(ChatEntry newCard) {
    // The top bar started this switch and already shows the new card, so it is not refreshed
    // again.
    refreshWithCard(newCard, true);
  }

  @Override
  public void onChatSessionIDUpdated(String oldID, String newID) {
  }

  @Override
  public void onChatRoomUserSelected(ChatRoomUserListView listView, ChatUser card) {
    // onActionSelected reads this targetCard back to know which user the chosen action applies to.
    actionMenu.targetCard = card;
    actionMenu.onClick(actionMenu);
  }

  /** 拍照 | 本地相簿 **/
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Item 0 is the camera and any other item is the gallery, following the item order of dialog
    // 2; request codes 1 and 2 are the ones onActivityResult handles.
    if (which == 0) {
      startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
    } else {
      startActivityForResult(
          new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
    }
  }

  @Override
  public void onConnecting() {
  }

  @Override
  public void onConnectionEstablished() {
  }

  @Override
  public void onConnectionLost() {
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Finishes before any registration or view lookup, so currentCard stays null and onDestroy
    // skips its card cleanup.
    if (!PapayaSocialSdk.getInstance().isInitialized()) {
      AndroidUtils.toast(this, Localizer.getString("tip.sdk.not.initialized"), false);
      finish();
      return;
    }

    // initialize connection delegate and resource consumers.
    ChatClient.addConnectionDelegate(this);
    // The default cache is registered here and again in each onResume, and it is released in
    // onPause.
    PapayaSocialSdk.getInstance().getWebCache().registerResourceConsumer(this);
    ChatService.getInstance().registerResourceConsumer(this);
    CacheRegistry.defaultCache.registerResourceConsumer(this);

    // find chat top bar.
    chatTopBar = (ChatTopBar) findViewById("chat_top");
    chatTopBar.setDelegate(this);

    // create action menu.
    actionMenu = new ActionMenu(this);
    actionMenu.setActionDelegate(this);

    // find message list and create adapter.
    messageList = (ListView) findViewById("messagelist");
    messageAdapter = new MessageListAdapter(this);
    messageList.setAdapter(messageAdapter);
    messageList.setOnItemClickListener(messageAdapter);

    // find chat input.
    final PPYSocialChatActivity activity = this;
    chatInput = (ChatInputView) findViewById("chatinput");
    chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionID, KeyEvent event) {
        // Every editor action is consumed by returning true, but only the send action posts the
        // text.
        if (actionID == EditorInfo.IME_ACTION_SEND)
          activity.sendText();
        return true;
      }
    });
    chatInput.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false lets the view go on handling Enter and D-pad center after the send.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
          activity.sendText();
        return false;
      }
    });

    // set emoticon button.
    emoticonButton = (ImageButton) findViewById("emoticon_btn");
    emoticonButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.showDialog(0);
      }
    });
  }

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog;
    // Dialog ids: 0 is the emoticon panel, 1 the chat-room user list, 2 the photo source choice
    // and 3 the delete-friend confirmation.
    switch (dialogId) {
    case 0: // emoticon panel.
      EmoticonGrid panel = (EmoticonGrid) ResourceLoader.layout(PPYSocialChatActivity.this,
          "emoticon_panel");
      panel.setDelegate(this);
      dialog = new CustomDialog.Builder(this).setView(panel).create();
      dialog.setCanceledOnTouchOutside(true);
      break;
    case 1: // chatroom user list.
      ChatRoomUserListView chatRoomUserList = new ChatRoomUserListView(this);
      // onPrepareDialog finds the list again by this id 100 to refresh it for the current room.
      chatRoomUserList.setId(100);
      chatRoomUserList.setDelegate(this);
      dialog = new CustomDialog.Builder(this).setView(chatRoomUserList).create();
      dialog.setCanceledOnTouchOutside(true);
      break;
    case 2: // camera | local album.
      dialog = new CustomDialog.Builder(this)
          .setItems(new CharSequence[] { ResourceLoader.string("web_up_photo_camera"),
              ResourceLoader.string("web_up_photo_pictures") }, this).create();
      dialog.setCanceledOnTouchOutside(true);
      break;
    case 3:
      // Dialog 3 is built only while a friend is shown; for other cards the superclass handles the
      // id.
      if (currentCard instanceof SocialUser) {
        final PPYSocialChatActivity activity = this;
        dialog = new CustomDialog.Builder(this).setIcon(ResourceLoader.drawable("alert_icon_warning"))
            .setTitle(Localizer.getString("dlg.title.delete.friend")).setMessage(Localizer.getString("dialog.msg.delete"))
            .setPositiveButton(Localizer.getString("button.delete"), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The check runs again at click time because the listener acts on whatever card is
                // current when the button is pressed.
                if (activity.currentCard instanceof SocialUser) {
                  SessionManager sm = SessionManager.getInstance();
                  // The index is taken before removal and points to the entry before the deleted
                  // one, with a floor of 0. For example, deleting the entry at 3 shows the entry
                  // at 2. Deleting the entry at 0 gives -1, clamped to 0, which after removal is
                  // the former second entry.
                  int index = sm.chatEntries.indexOf(activity.currentCard) - 1;
                  if (index < 0)
                    index = 0;
                  sm.chatEntries.remove(activity.currentCard);
                  sm.socialUsers.remove((SocialUser) activity.currentCard);
                  // Sends service message 601 with the removed friend's user ID.
                  ChatService.getInstance().send(601, ((SocialUser) activity.currentCard).userID);
                  // When no chats remain there is nothing to show, so the screen closes.
                  if (sm.chatEntries.size() == 0) {
                    activity.finish();
                  } else {
                    activity.refreshWithCard(sm.chatEntries.get(index));
                  }
                }
              }
            }).setNegativeButton(Localizer.getString("button.cancel"), null).create();
        dialog.setCanceledOnTouchOutside(true);
      } else
        dialog = super.onCreateDialog(dialogId);
      break;
    default:
      dialog = super.onCreateDialog(dialogId);
      break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu is left empty here; onPrepareOptionsMenu fills it each time it opens.
    return true;
  }

  @Override
  public boolean onDataStateChanged(ObservableData source) {
    // Redraws the current card whenever a monitored entry reports a change.
    refreshWithCard(currentCard);
    return false;
  }

  @Override
  protected void onDestroy() {
    // currentCard is null when onCreate finished early or onResume found no card.
    if (currentCard != null) {
      currentCard.setChatActive(false);
      currentCard.unregisterMonitor(this);
    }

    ChatClient.removeConnectionDelegate(this);
    PapayaSocialSdk.getInstance().getWebCache().unregisterResourceConsumer(this);
    ChatService.getInstance().unregisterResourceConsumer(this);
    super.onDestroy();
  }

  @Override
  public void onEmoticonSelected(EmoticonGrid panel, int idx, String emoticon) {
    // The emoticon is inserted as text in the input, and the panel (dialog 0) is closed after one
    // pick.
    chatInput.append(emoticon);
    dismissDialog(0);
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    SessionManager sm = SessionManager.getInstance();
    // Item ids match those added in onPrepareOptionsMenu.
    switch (item.getItemId()) {
    case 1: // Send Photo.
      showDialog(2);
      break;
    case 2: // Go Home.
      // userId stays 0 when the card is none of the three user types, and then no home page opens.
      int userId = 0;
      if (currentCard instanceof SocialUser)
        userId = ((SocialUser) currentCard).userID;
      else if (currentCard instanceof PrivateChat)
        userId = ((PrivateChat) currentCard).userId;
      else if (currentCard instanceof ChatUser)
        userId = ((ChatUser) currentCard).userId;
      if (userId != 0)
        PapayaSocialSdk.getInstance().showHome(this, userId);
      break;
    case 3: // Close current chat.
      // The session manager closes the chat first, then the screen closes.
      sm.closeChat(currentCard);
      finish();
      break;
    case 4: // Get chatroom user list.
      showDialog(1);
      break;
    case 5: // Block private.
      if (currentCard instanceof ChatRoom) {
        ChatRoom chatRoom = (ChatRoom) currentCard;
        chatRoom.addSystemMessage(ResourceLoader.string("privateoff_info"));
        chatRoom.privateEnabled = false;
        // Blocking a room removes every room member's id from knownUserIds; the fire below lets
        // listeners redraw.
        for (int i = 0; i < chatRoom.users.size(); i++)
          sm.knownUserIds.remove(chatRoom.users.get(i).userId);
        currentCard.fireDataStateChanged();
      } else if (currentCard instanceof PrivateChat) {
        PrivateChat chat = (PrivateChat) currentCard;
        chat.addSystemMessage(ResourceLoader.string("chat.msg.sys.private.chat.off"));
        sm.knownUserIds.remove(chat.userId);
      }
      break;
    case 6: // Allow private.
      if (currentCard instanceof ChatRoom) {
        ChatRoom chatRoom = (ChatRoom) currentCard;
        chatRoom.addSystemMessage(ResourceLoader.string("privateon_info"));
        chatRoom.privateEnabled = true;
        // Allowing a room adds every current member's id back to knownUserIds.
        for (int i = 0; i < chatRoom.users.size(); i++)
          sm.knownUserIds.add(chatRoom.users.get(i).userId);
        currentCard.fireDataStateChanged();
      } else if (currentCard instanceof PrivateChat) {
        PrivateChat chat = (PrivateChat) currentCard;
        chat.addSystemMessage(ResourceLoader.string("chat.msg.sys.private.chat.on"));
        sm.knownUserIds.add(chat.userId);
      }
      break;
    case 7: // Delete friend.
      showDialog(3);
      break;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    CacheRegistry.defaultCache.unregisterResourceConsumer(this);
    // The adapter is paused together with the default-cache consumer, and onResume undoes both.
    messageAdapter.setPaused(true);
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    // Item 4, which opens dialog 1, is added only for chat rooms, so currentCard is cast to
    // ChatRoom here.
    if (dialogId == 1)
      ((ChatRoomUserListView) dialog.findViewById(100)).refreshWithCard((ChatRoom) currentCard);
    else if (dialogId == 3 && currentCard instanceof SocialUser) {
      ((CustomDialog) dialog).setMessage("Are you sure you want to remove " + ((SocialUser) currentCard).nickname
          + " from your friend list?");
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The menu is rebuilt on every opening because its items depend on the current card's type and
    // state.
    menu.clear();
    if (currentCard instanceof SocialUser) {
      menu.add(0, 1, 0, Localizer.getString("menu.send.photo")).setIcon(
          ResourceLoader.drawable("ic_menu_send", true));
      menu.add(0, 2, 0, ((SocialUser) currentCard).nickname + Localizer.getString("menu.home.suffix")).setIcon(
          ResourceLoader.drawable("ic_menu_home", true));
      // A friend entry for the signed-in user gets no delete item.
      if (((SocialUser) currentCard).userID != SessionManager.getInstance().currentUser.userID)
        menu.add(0, 7, 0, Localizer.getString("menu.delete")).setIcon(ResourceLoader.drawable("ic_menu_delete", true));
    } else if (currentCard instanceof ChatRoom) {
      menu.add(0, 4, 0, Localizer.getString("menu.users")).setIcon(ResourceLoader.drawable("ic_menu_allfriends", true));
      // For a room, privateEnabled chooses between the disallow item (5) and the allow item (6).
      if (((ChatRoom) currentCard).privateEnabled)
        menu.add(0, 5, 0, ResourceLoader.string(Localizer.getString("menu.disallow"))).setIcon(
            ResourceLoader.drawable("ic_menu_block", true));
      else
        menu.add(0, 6, 0, ResourceLoader.string(Localizer.getString("menu.allow")))
            .setIcon(ResourceLoader.drawable("ic_menu_unblock", true));
    } else if (currentCard instanceof PrivateChat) {
      PrivateChat privateChat = (PrivateChat) currentCard;
      menu.add(0, 2, 0, privateChat.userName + Localizer.getString("menu.home.suffix")).setIcon(
          ResourceLoader.drawable("ic_menu_home", true));
      // For a private chat the toggle follows knownUserIds instead of a flag on the chat.
      if (SessionManager.getInstance().knownUserIds.contains(privateChat.userId))
        menu.add(0, 5, 0, ResourceLoader.string(Localizer.getString("menu.disallow"))).setIcon(
            ResourceLoader.drawable("ic_menu_block", true));
      else
        menu.add(0, 6, 0, ResourceLoader.string(Localizer.getString("menu.allow")))
            .setIcon(ResourceLoader.drawable("ic_menu_unblock", true));
    }
    // Every card type gets the close item (3).
    menu.add(0, 3, 0, Localizer.getString("menu.close")).setIcon(ResourceLoader.drawable("ic_menu_end_conversation", true));
    return true;
  }

  @Override
  protected void onResume() {
    boolean shouldFinish = false;
    // Both extras select an entry from SessionManager.chatSessions; for example, listIdx 1 and
    // cardIdx 0 show the first entry of the second list. A missing extra yields -1, and an index
    // out of range throws; either way the screen is marked to finish.
    final int listIdx = getIntent().getIntExtra("listIdx", -1);
    final int cardIdx = getIntent().getIntExtra("cardIdx", -1);

    if (!(listIdx == -1 || cardIdx == -1)) {
      try {
        refreshWithCard(SessionManager.getInstance().chatSessions.get(listIdx).get(cardIdx), false);
      } catch (Exception e) {
        shouldFinish = true;
      }
    } else {
      shouldFinish = true;
    }

    // The adapter and cache consumer are resumed even when the screen will finish.
    super.onResume();

    CacheRegistry.defaultCache.registerResourceConsumer(this);
    messageAdapter.setPaused(false);

    if (shouldFinish) {
      final PPYSocialChatActivity activity = this;
      // finish is posted to run later, after the rest of onResume has completed.
      AndroidUtils.post(new Runnable() {
        @Override
        public void run() {
          activity.finish();
        }
      });
    }
  }

  public void refreshWithCard(ChatEntry card) {
    refreshWithCard(card, false);
  }

  public void refreshWithCard(ChatEntry card, boolean keepTopBar) {
    try {
      // When the same card is passed, it is only marked active again and redrawn.
      if (currentCard != card) {
        if (currentCard != null) {
          // The old card stops calling this activity back and is marked inactive before the
          // switch.
          currentCard.unregisterMonitor(this);
          currentCard.setChatActive(false);
        }
        currentCard = card;
        currentCard.registerMonitor(this);

        // The action menu gets actions only for chat rooms; kick-out (3) is added only for the
        // room owner, and other cards leave the menu empty.
        actionMenu.clearActions();
        if (currentCard instanceof ChatRoom) {
          ChatRoom chatRoom = (ChatRoom) currentCard;
          actionMenu.addAction(new ActionMenu.Action(1, null, Localizer.getString("action.visit.home")));
          actionMenu.addAction(new ActionMenu.Action(2, null, Localizer.getString("action.private.chat")));
          if (chatRoom.isOwner)
            actionMenu.addAction(new ActionMenu.Action(3, null, Localizer.getString("action.kick.out")));
        }
      }
      // A null card fails here, and the exception is caught and logged below.
      currentCard.setChatActive(true);
      if (!keepTopBar)
        chatTopBar.refreshWithCard(card);
      messageAdapter.refreshWithCard(currentCard);
    } catch (Exception e) {
      IoUtils.logger.e(e, "Failed to refresh chat with card: " + e);
    }
  }

  protected void sendText() {
    Editable text = chatInput.getText();
    String chatContent = (text == null) ? null : text.toString();

    // Null or empty input is ignored.
    if (StringUtils.isNotEmpty(chatContent)) {
      // state 0: the other side is offline
      if (currentCard.state != 0) {
        // The message is added to the local list before it is sent, so it appears at once, and the
        // input is cleared only on this path.
        currentCard.addSelfMessage(chatContent);
        ChatService.getInstance().sendChatMessage(currentCard, chatContent);
        currentCard.fireDataStateChanged();
        chatInput.setText(null);
      } else if (currentCard instanceof SocialUser) {
        currentCard.addSystemMessage(((SocialUser) currentCard).nickname + ResourceLoader.string("base_status_offline"));
        currentCard.fireDataStateChanged();
      }
    }
  }
}
