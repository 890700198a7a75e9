/*
 * A one-to-one chat entry identified by userId and sessionId. It starts in state 1, and its avatar
 * URL comes from userId.
 */
package com.jalvedex.sdk;

public final class PrivateChat extends ChatEntry {
  public String userName;

  public int userId;

  public int sessionId;

  public PrivateChat() {
    state = 1;
  }

  @Override
  public String getImageUrl() {
    return AvatarImageView.composeImageUrl(userId);
  }

  @Override
  public String getTitle() {
    return userName;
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
