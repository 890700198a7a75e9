/*
 * Room section of the chat list, with its header always shown. findByRoomID returns the first room
 * with the id, or null.
 */
package com.jalvedex.sdk;

public final class ChatRoomGroup extends ChatGroup<ChatRoom> {
  public ChatRoomGroup() {
    setName(ResourceLoader.string("chatroom"));
    setReserveHeader(true);

    setIcon(ResourceLoader.drawable("group"));
  }

  public ChatRoom findByRoomID(int roomId) {
    for (int i = 0; i < items.size(); i++) {
      ChatRoom chatRoom = items.get(i);
      if (chatRoom.roomId == roomId) return chatRoom;
    }
    return null;
  }
}
