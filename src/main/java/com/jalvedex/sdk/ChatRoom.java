/*
 * A chat room entry with room id, capacity, lock and ownership flags, and its member list. addUser
 * and removeUser set userCount to users.size(), and the title shows that count against maxUsers.
 */
package com.jalvedex.sdk;

import android.graphics.drawable.Drawable;

public final class ChatRoom extends ChatEntry {
  public boolean pending = false;

  public boolean privateEnabled;

  public boolean isOwner;

  public int roomId;

  public boolean locked;

  public String name;

  public String imageName;

  public int maxUsers;

  public int userCount;

  public ChatGroup<ChatUser> users = new ChatGroup<ChatUser>();

  @Override
  public Drawable getDefaultDrawable() {
    return ResourceLoader.drawable("chatroom_default");
  }

  @Override
  public String getImageUrl() {
    return "chatroom_icon?rid=" + roomId;
  }

  @Override
  public boolean isGrayScaled() {
    // A room in state 0, the state logout sets, is drawn gray.
    return state == 0;
  }

  @Override
  public String getTitle() {
    // e.g. "Lobby (3/50)" for 3 users and a 50-user limit.
    return StringUtils.format("%s (%d/%d)", name, userCount, maxUsers);
  }

  @Override
  public String getTimeLabel() {
    return null;
  }

  public void addUser(ChatUser user) {
    // Removing any user with the same id first lets a fresh object replace a stale one instead of
    // duplicating it.
    removeUser(user.userId);
    users.add(user);
    userCount = users.size();
  }

  public ChatUser findUser(int userId) {
    for (int i = 0; i < users.size(); i++) {
      ChatUser cu = users.get(i);
      if (cu.userId == userId) return cu;
    }
    return null;
  }

  public void logout() {
    state = 0;
    users.clear();
  }

  public ChatUser removeUser(int userId) {
    for (int i = 0; i < users.size(); i++) {
      ChatUser cu = users.get(i);
      if (cu.userId == userId) {
        cu = users.remove(i);
        userCount = users.size();
        return cu;
      }
    }
    // Recomputed even when no user matched, so userCount resyncs with the list.
    userCount = users.size();
    return null;
  }
}
