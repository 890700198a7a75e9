/*
 * List of open chat sessions whose header is hidden while it is empty.
 */
package com.jalvedex.sdk;

public final class ChatSessionList extends ChatGroup<ChatEntry> {

  public ChatSessionList() {
    setName(Localizer.getString("chatting.name"));
    setReserveHeader(false);

    setIcon(ResourceLoader.drawable("chat"));
  }

  @Override
  public boolean add(ChatEntry entry) {
    boolean result = super.add(entry);
    // Only a newly added entry gets an opening system message: online or offline status for a
    // social user, or a private-chat notice. A room in state 0 gets a login notice after 21 and
    // its room id are sent through ChatService. Listeners are then notified; a duplicate returns
    // false and changes nothing.
    if (result) {
      String msg;
      if (entry instanceof SocialUser) {
        SocialUser user = (SocialUser) entry;
        if (user.state != 0) {
          msg = user.nickname + ResourceLoader.string("base_status_online");
          user.addSystemMessage(msg);
        } else {
          msg = user.nickname + ResourceLoader.string("base_status_offline");
          user.addSystemMessage(msg);
        }
      } else if (entry instanceof ChatRoom) {
        ChatRoom cr = (ChatRoom) entry;
        if (cr.state == 0) {
          ChatService.getInstance().send(21, cr.roomId);
          msg = ResourceLoader.string("base_login");
          cr.addSystemMessage(msg);
        }
      } else if (entry instanceof PrivateChat) {
        PrivateChat pc = (PrivateChat) entry;
        msg = Localizer.getString("chat.msg.sys.private.chat.with") + pc.userName;
        entry.addSystemMessage(msg);
      }

      entry.fireDataStateChanged();
    }
    return result;
  }
}
