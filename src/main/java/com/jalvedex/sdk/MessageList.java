package com.jalvedex.sdk;

import java.util.ArrayList;

/**
 * The messages of one chat entry, with the count of those not yet seen.
 */
public final class MessageList extends ArrayList<ChatMessage> {
  public int unreadCount;
}
