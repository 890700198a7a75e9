package com.jalvedex.sdk;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * The chat screen's text input; its IME action is "send".
 */
public final class ChatInputView extends EditText {
    public ChatInputView(Context context) {
        super(context);
        // Makes the keyboard's action key a send key.
        setImeOptions(EditorInfo.IME_ACTION_SEND);
    }
}
