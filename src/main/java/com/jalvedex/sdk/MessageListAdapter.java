package com.jalvedex.sdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The messages of the chat card shown: system lines in the middle, own messages on the right and
 * others' messages on the left under their sender's picture and name.
 */
public final class MessageListAdapter extends PausableAdapter implements AdapterView.OnItemClickListener {
    private final Context context;
    private ChatEntry card;

    public MessageListAdapter(Context context) {
        this.context = context;
    }

    public void refreshWithCard(ChatEntry card) {
        this.card = card;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return card == null ? 0 : card.messages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return card.messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).messageId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage msg = getItem(position);
        if (msg.kind == 0) {
            TextView line = FriendListAdapter.text(context, msg.content, 12, 0xFF808080);
            line.setGravity(Gravity.CENTER_HORIZONTAL);
            return line;
        }
        LinearLayout row = new LinearLayout(context);
        row.setPadding(AndroidUtils.rp(5), 0, AndroidUtils.rp(5), 0);
        TextView bubble = FriendListAdapter.text(context, msg.content, 16, 0xFF000000);
        LinearLayout.LayoutParams bubbleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (msg.kind == 1) {
            row.setGravity(Gravity.RIGHT);
            bubble.setBackgroundDrawable(ResourceLoader.drawable("bubble_self"));
            row.addView(bubble, bubbleParams);
        } else {
            NetworkImageView picture = new NetworkImageView(context);
            picture.setDefaultDrawable(msg.user.getDefaultDrawable());
            picture.setImageUrl(msg.user.getImageUrl());
            row.addView(picture, new LinearLayout.LayoutParams(AndroidUtils.rp(32), AndroidUtils.rp(32)));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(FriendListAdapter.text(context, msg.user.getTitle(), 12, 0xFF808080));
            bubble.setBackgroundDrawable(ResourceLoader.drawable("bubble_friend"));
            texts.addView(bubble, bubbleParams);
            row.addView(texts, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        bubble.setPadding(AndroidUtils.rp(8), AndroidUtils.rp(5), AndroidUtils.rp(8), AndroidUtils.rp(5));
        return row;
    }

    /**
     * A message that is an address on the social server (a photo sent in the chat) opens there.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String text = String.valueOf(getItem(position).content);
        if (text.startsWith(Config.webServerPrefix)) {
            PapayaSocialSdk.getInstance().showURL(context, text);
        }
    }
}
