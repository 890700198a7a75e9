/*
 * The adapter reads the users field on every call, so refreshWithCard only has to replace the list
 * and notify. The tap handler then indexes the same list to give the delegate the chosen ChatUser.
 */
package com.jalvedex.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The users of a chat room; a tapped one goes to the delegate.
 */
public final class ChatRoomUserListView extends ListView implements AdapterView.OnItemClickListener {
    public interface UserSelectDelegate {
        void onChatRoomUserSelected(ChatRoomUserListView listView, ChatUser card);
    }

    private UserSelectDelegate delegate;
    /**
     * Starts empty, so the list shows nothing until refreshWithCard is called.
     */
    private ArrayList<ChatUser> users = new ArrayList<ChatUser>();

    public ChatRoomUserListView(Context context) {
        super(context);
        setOnItemClickListener(this);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return users.size();
            }

            @Override
            public Object getItem(int position) {
                return users.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Ids are just positions; they change whenever the list is replaced.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new card row is built on every call; convertView is not reused.
                return FriendListAdapter.cardView(getContext(), users.get(position));
            }
        });
    }

    public void setDelegate(UserSelectDelegate delegate) {
        this.delegate = delegate;
    }

    public void refreshWithCard(ChatRoom room) {
        // Assigned before the notify, so the adapter already counts the new users.
        users = room.users.toList();
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no delegate a tap does nothing.
        if (delegate != null) {
            delegate.onChatRoomUserSelected(this, users.get(position));
        }
    }
}
