package com.jalvedex.sdk;

/**
 * One line of a chat. Kind 0 is a system line, 1 is from self, 2 is from others.
 */
public final class ChatMessage {
  private static int nextMessageId = 1;

  public final int kind;

  public final ChatEntry user;

  public final CharSequence content;

  public final int messageId;

  public ChatMessage(int kind, ChatEntry user, CharSequence content, int time) {
    this.kind = kind;
    this.user = user;
    this.content = content;
    // Ids start at 1 and are unique in the process; the lock keeps concurrent constructions from
    // sharing one.
    synchronized (ChatMessage.class) {
      this.messageId = nextMessageId++;
    }
  }
}
