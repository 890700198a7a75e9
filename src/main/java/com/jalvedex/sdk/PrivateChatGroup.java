/*
 * Private-chat section whose header hides while it is empty. findBySID returns the first chat with
 * the given session id, or null.
 */
package com.jalvedex.sdk;

public final class PrivateChatGroup extends ChatGroup<PrivateChat> {
  public PrivateChatGroup() {
    setName(ResourceLoader.string("privatechat"));
    setReserveHeader(false);

    setIcon(ResourceLoader.drawable("chatroom_default"));
  }

  public PrivateChat findBySID(int sid) {
    for (int i = 0; i < items.size(); i++) {
      PrivateChat pc = items.get(i);
      if (pc.sessionId == sid) return pc;
    }
    return null;
  }
}
