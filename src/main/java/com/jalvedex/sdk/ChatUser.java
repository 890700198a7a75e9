/*
 * A room member entry. Its avatar URL is built from userId, its title is userName, and its
 * subtitle depends on whether the session's knownUserIds contains the id. It is never gray-scaled.
 */
package com.jalvedex.sdk;

public final class ChatUser extends ChatEntry {
  public String userName;

  public int userId;

  public int sessionId;

  public boolean visible;

  @Override
  public String getImageUrl() {
    return AvatarImageView.composeImageUrl(userId);
  }

  @Override
  public String getTitle() {
    return userName;
  }

  @Override
  public CharSequence getSubtitle() {
    return SessionManager.getInstance().knownUserIds.contains(userId) ? ResourceLoader
        .string("allow") : ResourceLoader.string("disallow");
  }

  @Override
  public String getTimeLabel() {
    return null;
  }

  @Override
  public boolean isGrayScaled() {
    return false;
  }
}
