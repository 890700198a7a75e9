/*
 * Base for an entry in the chat lists, such as a room, member or private chat. It owns the message
 * list and unread counter, and it hands listener registration and change notices to a dispatcher
 * bound to this entry. Subclasses supply the title, time label and gray-scale state; image URL,
 * default drawable and subtitle default to null.
 */
package com.jalvedex.sdk;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public abstract class ChatEntry implements Serializable, ObservableData {
  public int state;

  private DataMonitorDispatcher<ChatEntry> dataMonitor =
      new DataMonitorDispatcher<ChatEntry>(this);

  protected boolean chatActive = false;

  public MessageList messages = new MessageList();

  public abstract String getTitle();

  public abstract String getTimeLabel();

  public abstract boolean isGrayScaled();

  public Drawable getDefaultDrawable() {
    return null;
  }

  public String getImageUrl() {
    return null;
  }

  public CharSequence getSubtitle() {
    return null;
  }

  public boolean isChatActive() {
    return chatActive;
  }

  /**
   * Activating marks every message read. Deactivating keeps the count, so later messages add to
   * it.
   */
  public void setChatActive(boolean value) {
    chatActive = value;
    if (value) messages.unreadCount = 0;
  }

  /**
   * An incoming message is counted unread and passed to Notifications only while the chat is
   * inactive. userSource must then be non-null, because its image URL is read.
   */
  public ChatMessage addChatMessage(CharSequence content, ChatEntry userSource, int time) {
    ChatMessage cm =
        new ChatMessage(2, userSource, content, time);
    messages.add(cm);
    if (!chatActive) {
      messages.unreadCount++;
      Notifications.indicateUnread(userSource.getImageUrl(), cm.messageId);
    }
    return cm;
  }

  /**
   * The sender is the session's current user, with time 0.
   */
  public ChatMessage addSelfMessage(CharSequence content) {
    ChatMessage cm =
        new ChatMessage(1, SessionManager.getInstance().currentUser, content, 0);
    messages.add(cm);
    return cm;
  }

  /**
   * Has no sender and time 0.
   */
  public ChatMessage addSystemMessage(CharSequence systemContent) {
    ChatMessage cm =
        new ChatMessage(0, null, systemContent, 0);
    messages.add(cm);
    return cm;
  }

  @Override
  public void registerMonitor(DataStateListener dsl) {
    dataMonitor.registerMonitor(dsl);
  }

  @Override
  public void unregisterMonitor(DataStateListener dsl) {
    dataMonitor.unregisterMonitor(dsl);
  }

  @Override
  public void fireDataStateChanged() {
    dataMonitor.fireDataStateChanged();
  }
}
