/*
 * A named, ordered list of chat entries shown as a section with a header. Items stay unique
 * because add refuses an entry that is already present by equals. Subclasses search the protected
 * items list directly. The label shows the name with the item count.
 */
package com.jalvedex.sdk;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.ArrayList;

public class ChatGroup<T extends ChatEntry> implements Serializable {
  /**
   * When true, the header shows even when the group has no items.
   */
  private boolean reserveHeader = true;

  private String name = "";

  protected ArrayList<T> items = new ArrayList<T>();

  /**
   * Transient, so it is not serialized and is null after deserialization until setIcon runs again.
   */
  private transient Drawable icon;

  public ChatGroup() {
  }

  public Drawable getIcon() {
    return icon;
  }

  public String getLabel() {
    // e.g. name "Chat" with 3 items gives "Chat (3)".
    return StringUtils.format("%s (%d)", name, items.size());
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setReserveHeader(boolean reserveHeader) {
    this.reserveHeader = reserveHeader;
  }

  public boolean isReserveHeader() {
    return reserveHeader;
  }

  public void setIcon(Drawable d) {
    this.icon = d;
  }

  public boolean headerVisible() {
    return items.size() > 0 || reserveHeader;
  }

  public boolean add(T item) {
    if (items.contains(item)) return false;

    items.add(item);
    return true;
  }

  public boolean contains(T item) {
    return items.contains(item);
  }

  public T get(int idx) {
    return items.get(idx);
  }

  public int indexOf(T item) {
    return items.indexOf(item);
  }

  public void fireDataStateChanged() {
    for (int i = 0; i < items.size(); i++) {
      ChatEntry entry = items.get(i);
      try {
        // Exceptions from one entry are swallowed so the remaining entries are still notified.
        entry.fireDataStateChanged();
      } catch (Exception e) {
      }
    }
  }

  public void clear() {
    items.clear();
  }

  public boolean remove(T item) {
    return items.remove(item);
  }

  public T remove(int idx) {
    return items.remove(idx);
  }

  public int size() {
    return items.size();
  }

  public ArrayList<T> toList() {
    // Returns a new list, so callers can change it without altering the group.
    return new ArrayList<T>(items);
  }
}
