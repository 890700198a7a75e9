/*
 * The constructor fills shownGroups and registers with SessionManager. From then on each session
 * change reaches notifyDataSetChanged, which recomputes shownGroups and redraws unless paused.
 * Group positions in the list go through shownGroups to indexes in chatSessions, and the children
 * are that group's cards. A child tap adds the card to chatEntries, fires the session's change and
 * opens the chat activity. The static cardView and text helpers also build rows for the chat top
 * bar, the room user list and the emoticon grid.
 */
package com.jalvedex.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.social.PPYSocialChatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The friends screen's list: the groups of SessionManager.chatSessions whose header is visible,
 * each with its cards. It follows the session's changes, except while paused.
 */
public final class FriendListAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, DataStateListener {
    private final Context context;
    /**
     * While true, notifyDataSetChanged does nothing, so the list keeps its old groups.
     * setPaused(false) refreshes at once.
     */
    private boolean paused;
    /** Indexes into chatSessions of the groups shown, in order. */
    private final ArrayList<Integer> shownGroups = new ArrayList<Integer>();

    public FriendListAdapter(Context context) {
        this.context = context;
        findShownGroups();
        SessionManager.getInstance().registerMonitor(this);
    }

    /**
     * Example: chatSessions A (header visible), B (hidden), C (visible) gives shownGroups [0, 2],
     * so group position 1 is C.
     */
    private void findShownGroups() {
        shownGroups.clear();
        List<? extends ChatGroup> groups = SessionManager.getInstance().chatSessions;
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).headerVisible()) {
                shownGroups.add(i);
            }
        }
    }

    public int userGroupIndex() {
        SessionManager sm = SessionManager.getInstance();
        // This is the position of the socialUsers group among the shown groups. It is -1 when that
        // group is hidden or not in chatSessions, because indexOf then gives an index that is not
        // listed, or -1, which shownGroups never holds.
        return shownGroups.indexOf(sm.chatSessions.indexOf(sm.socialUsers));
    }

    public void setPaused(boolean pause) {
        paused = pause;
        if (!paused) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        if (!paused) {
            // Recomputed before super, so the list reads the new group mapping when it redraws.
            findShownGroups();
            super.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onDataStateChanged(ObservableData data) {
        notifyDataSetChanged();
        // A dispatcher like DataMonitorDispatcher removes a listener that returns true; false
        // keeps this one.
        return false;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        SessionManager sm = SessionManager.getInstance();
        // The extra carries the index in chatSessions, not the group's position in this list;
        // cardIdx is the card's index within that group.
        int listIdx = shownGroups.get(groupPosition);
        // Opening a card makes it one of the chats in progress.
        sm.chatEntries.add(getChild(groupPosition, childPosition));
        // Fired after the add, so registered monitors see the new chat in progress.
        sm.fireDataStateChanged();
        Intent intent = new Intent(context, PPYSocialChatActivity.class);
        intent.putExtra("listIdx", listIdx);
        intent.putExtra("cardIdx", childPosition);
        context.startActivity(intent);
        return true;
    }

    @Override
    public int getGroupCount() {
        return shownGroups.size();
    }

    @Override
    public ChatGroup getGroup(int groupPosition) {
        // Maps the shown position through shownGroups to the group in chatSessions.
        return SessionManager.getInstance().chatSessions.get(shownGroups.get(groupPosition));
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).size();
    }

    @Override
    public ChatEntry getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions and not stable, matching hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ChatGroup group = getGroup(groupPosition);
        // A new header row is built on each call; convertView is not reused.
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundDrawable(ResourceLoader.drawable("grouptop"));
        row.setPadding(AndroidUtils.rp(5), AndroidUtils.rp(3), AndroidUtils.rp(5), AndroidUtils.rp(3));
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(group.getIcon());
        row.addView(icon, new LinearLayout.LayoutParams(AndroidUtils.rp(24), AndroidUtils.rp(24)));
        TextView label = new TextView(context);
        label.setText(group.getLabel());
        label.setTextColor(0xFF000000);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setPadding(AndroidUtils.rp(5), 0, 0, 0);
        row.addView(label);
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return cardView(context, getChild(groupPosition, childPosition));
    }

    /**
     * A card's row: picture, title, subtitle, time label and the count of unread messages.
     */
    static View cardView(Context context, ChatEntry card) {
        // Used here for child rows and by the top bar and the room user list. The subtitle and
        // time label are added only when non-null, and the unread badge only for a positive count.
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(AndroidUtils.rp(5), AndroidUtils.rp(5), AndroidUtils.rp(5), AndroidUtils.rp(5));
        NetworkImageView picture = new NetworkImageView(context);
        picture.setDefaultDrawable(card.getDefaultDrawable());
        picture.setImageUrl(card.getImageUrl());
        picture.setGrayScaled(card.isGrayScaled());
        row.addView(picture, new LinearLayout.LayoutParams(AndroidUtils.rp(40), AndroidUtils.rp(40)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(AndroidUtils.rp(5), 0, 0, 0);
        texts.addView(text(context, card.getTitle(), 16, 0xFF000000));
        if (card.getSubtitle() != null) {
            texts.addView(text(context, card.getSubtitle(), 12, 0xFF808080));
        }
        // Width 0 with weight 1 lets the texts take the spare width, which pushes the time label
        // and badge to the end.
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (card.getTimeLabel() != null) {
            row.addView(text(context, card.getTimeLabel(), 11, 0xFF808080));
        }
        if (card.messages.unreadCount > 0) {
            TextView badge = text(context, String.valueOf(card.messages.unreadCount), 11, 0xFFFFFFFF);
            badge.setGravity(Gravity.CENTER);
            badge.setBackgroundDrawable(ResourceLoader.drawable("circle"));
            row.addView(badge, new LinearLayout.LayoutParams(AndroidUtils.rp(20), AndroidUtils.rp(20)));
        }
        return row;
    }

    /**
     * size is in scaled pixels, the default unit of TextView.setTextSize.
     */
    static TextView text(Context context, CharSequence s, int size, int color) {
        TextView view = new TextView(context);
        view.setText(s);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }
}
