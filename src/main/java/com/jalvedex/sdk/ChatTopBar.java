/*
 * A button click steps through SessionManager.chatEntries from the shown card's position, wrapping
 * at both ends. It then shows the new card and tells the delegate.
 */
package com.jalvedex.sdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The chat screen's top bar: the card shown, between buttons that switch to the previous or next
 * chat in progress (SessionManager.chatEntries).
 */
public final class ChatTopBar extends LinearLayout implements View.OnClickListener {
    public interface CardSwitchDelegate {
        void onCardSwitched(ChatEntry newCard);
    }

    private final Button prevButton;
    private final Button nextButton;
    private final FrameLayout cardHolder;
    private ChatEntry card;
    private CardSwitchDelegate delegate;

    public ChatTopBar(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundDrawable(ResourceLoader.drawable("friendtop"));
        prevButton = new Button(context);
        prevButton.setText("<");
        prevButton.setOnClickListener(this);
        // The buttons take their own width, and the card holder, with width 0 and weight 1, fills
        // the space left between them.
        addView(prevButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
        cardHolder = new FrameLayout(context);
        addView(cardHolder, new LinearLayout.LayoutParams(0, LayoutParams.FILL_PARENT, 1));
        nextButton = new Button(context);
        nextButton.setText(">");
        nextButton.setOnClickListener(this);
        addView(nextButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
    }

    public void setDelegate(CardSwitchDelegate delegate) {
        this.delegate = delegate;
    }

    public void refreshWithCard(ChatEntry card) {
        this.card = card;
        cardHolder.removeAllViews();
        cardHolder.addView(FriendListAdapter.cardView(getContext(), card));
    }

    @Override
    public void onClick(View v) {
        ChatSessionList chats = SessionManager.getInstance().chatEntries;
        // An empty list is skipped, which also keeps the modulo below from dividing by zero.
        if (chats.size() > 0) {
            // indexOf gives -1 for a card not in the list. With 3 chats, < at index 0 gives (-1 +
            // 3) % 3 = 2, the last, and > at 2 gives (3 + 3) % 3 = 0. A missing card goes to index
            // 1 via < or to index 0 via >.
            int idx = chats.indexOf(card) + (v == prevButton ? -1 : 1);
            ChatEntry newCard = chats.get((idx + chats.size()) % chats.size());
            // When the only chat is the card already shown, the step lands on it, so nothing is
            // redrawn or reported.
            if (newCard != card) {
                refreshWithCard(newCard);
                if (delegate != null) {
                    delegate.onCardSwitched(newCard);
                }
            }
        }
    }
}
