/*
 * Builds an Android dialog from a layout loaded by name through ResourceLoader, with a title, an
 * icon, a message, an optional custom view or item list, and up to three buttons. The constructor
 * finds every child view by id name and sends all three button clicks to onClick. onClick
 * dismisses the dialog, then calls whichever listener setButton stored for that button. Builder
 * only collects settings; create() applies them to a new dialog. show() runs updateVisibility
 * first, so sections with no content and buttons with no text are hidden before the window
 * appears.
 */
package com.jalvedex.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

public class CustomDialog extends Dialog implements DialogInterface, View.OnClickListener {
    /**
     * Loaded once in the constructor and set as the window background on every call to show(),
     * after super.show().
     */
    private Drawable backgroundDrawable;
    private LinearLayout buttonContent;
    private FrameLayout customContent;
    /**
     * When non-null, updateVisibility shows customContent and hides contentLayout, so a custom
     * view takes the place of the message and the list.
     */
    private View customView;
    private LinearLayout contentLayout;
    /**
     * Stays null until initListView runs; updateVisibility treats a non-null list as content even
     * when the message is empty.
     */
    private ListView listView;
    private TextView messageView;
    private OnClickListener positiveListener;
    /**
     * Package-private so that Builder.create can hide a button directly.
     */
    Button positiveButton;
    private OnClickListener neutralListener;
    Button neutralButton;
    private OnClickListener negativeListener;
    Button negativeButton;
    private ScrollView scrollView;
    private ImageView iconView;
    TextView titleView;
    private LinearLayout titleContent;

    public CustomDialog(Context context) {
        super(context);

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        backgroundDrawable = ResourceLoader.drawable("dialog_bg");
        setContentView(ResourceLoader.layout(getContext(), "custom_dialog"));

        // A missing id makes findView return null. The unconditional calls below on scrollView and
        // on the buttons would then throw NullPointerException.
        titleContent = (LinearLayout) findView("dialog_title_content");
        iconView = (ImageView) findView("dialog_icon");
        titleView = (TextView) findView("dialog_title");
        contentLayout = (LinearLayout) findView("dialog_content");
        messageView = (TextView) findView("dialog_message");
        scrollView = (ScrollView) findView("dialog_scroll");
        scrollView.setFocusable(false);
        customContent = (FrameLayout) findView("dialog_custom_content");
        buttonContent = (LinearLayout) findView("dialog_button_content");
        positiveButton = (Button) findView("dialog_button_positive");
        neutralButton = (Button) findView("dialog_button_neutral");
        negativeButton = (Button) findView("dialog_button_negative");
        // All three buttons share one listener; onClick tells them apart by reference identity.
        positiveButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }

    /**
     * The cast is unchecked, so a view of the wrong type fails with ClassCastException where the
     * caller uses the result, not inside this method.
     */
    private <T> T findView(String name) {
        View view = findViewById(ResourceLoader.id(name));
        if (view == null) {
            IoUtils.logger.w("can't find view with id %s", name);
        }
        return (T) view;
    }

    /**
     * Creates a button in code, styled to match, with an id taken from ResourceLoader.myId. Its
     * background is a state list.
     */
    public static Button newButton(Context context, String name) {
        Button button = new Button(context);
        button.setId(ResourceLoader.myId(name, true));
        button.setTextColor(Color.argb(255, 0, 0, 0));
        button.setTextSize(14f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        StateListDrawable sld = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, so pressed is listed before
        // focused. The empty set must come last because it matches every state and acts as the
        // default.
        sld.addState(new int[]{android.R.attr.state_pressed}, ResourceLoader.drawable("alert_button_pressed"));
        sld.addState(new int[]{android.R.attr.state_focused}, ResourceLoader.drawable("alert_button_selected"));
        sld.addState(new int[]{}, ResourceLoader.drawable("alert_button"));
        button.setBackgroundDrawable(sld);
        button.setSelected(true);
        button.setSingleLine(true);
        return button;
    }

    /**
     * Maps DialogInterface's BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL to the matching
     * field. Any other code returns null, which makes setButton ignore it.
     */
    public Button getButton(int whichButton) {
        Button button = null;
        switch (whichButton) {
            case BUTTON_POSITIVE:
                button = positiveButton;
                break;
            case BUTTON_NEGATIVE:
                button = negativeButton;
                break;
            case BUTTON_NEUTRAL:
                button = neutralButton;
                break;
            default:
                break;
        }
        return button;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Builds a ListView and sets its adapter and listeners. It then replaces everything inside
     * contentLayout with that list, so what the layout had placed there is removed. Calling it
     * again builds a fresh list in the same way.
     */
    void initListView(ListAdapter adapter, final OnClickListener clickListener,
                      AdapterView.OnItemSelectedListener selectedListener) {
        listView = new ListView(getContext());
        listView.setId(ResourceLoader.myId("list_dialog_listview", true));
        listView.setDividerHeight(AndroidUtils.rp(1));
        listView.setHorizontalScrollBarEnabled(true);
        // Three equal colour stops give a flat-coloured divider, one pixel unit high as set by
        // AndroidUtils.rp(1).
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#fff0b8"), Color.parseColor("#fff0b8"), Color.parseColor("#fff0b8")});
        listView.setDivider(gd);
        // A cache colour hint of 0 is transparent, so the list does not paint an opaque background
        // over the dialog background while it scrolls.
        listView.setCacheColorHint(0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        params.topMargin = AndroidUtils.rp(5);
        params.leftMargin = AndroidUtils.rp(5);
        params.rightMargin = AndroidUtils.rp(5);
        listView.setLayoutParams(params);
        listView.setAdapter(adapter);
        if (selectedListener != null) {
            listView.setOnItemSelectedListener(selectedListener);
        }
        if (clickListener != null) {
            final CustomDialog dialog = this;
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The dialog is dismissed before the callback runs. The listener receives the
                    // item's position as its which argument; for example, tapping the third row
                    // passes 2.
                    dialog.dismiss();
                    clickListener.onClick(dialog, position);
                }
            });
        }
        contentLayout.removeAllViews();
        contentLayout.addView(listView);
    }

    /**
     * Dismisses the dialog on any button click, even when no listener is stored for that button.
     * The listener gets the matching BUTTON_* constant.
     */
    @Override
    public void onClick(View v) {
        dismiss();
        if (v == positiveButton && positiveListener != null) {
            positiveListener.onClick(this, BUTTON_POSITIVE);
        } else if (v == negativeButton && negativeListener != null) {
            negativeListener.onClick(this, BUTTON_NEGATIVE);
        } else if (v == neutralButton && neutralListener != null) {
            neutralListener.onClick(this, BUTTON_NEUTRAL);
        }
    }

    /**
     * Sets the text and stores the listener together. An unknown code changes nothing. A null
     * listener leaves a button that only dismisses. Empty text causes updateVisibility to hide the
     * button at the next show().
     */
    public void setButton(int whichButton, CharSequence text, OnClickListener listener) {
        Button button = getButton(whichButton);
        if (button != null) {
            button.setText(text);
            switch (whichButton) {
                case BUTTON_POSITIVE:
                    positiveListener = listener;
                    break;
                case BUTTON_NEGATIVE:
                    negativeListener = listener;
                    break;
                case BUTTON_NEUTRAL:
                    neutralListener = listener;
                    break;
                default:
                    break;
            }
        }
    }

    public void setIcon(int res) {
        iconView.setImageResource(res);
    }

    public void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setMessage(CharSequence text) {
        messageView.setText(text);
    }

    /**
     * The title is passed to Dialog as well as shown in titleView, because the window's own title
     * bar was removed in the constructor.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        titleView.setText(title);
    }

    public void setTitleBgRes(int res) {
        titleContent.setBackgroundResource(res);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    /**
     * Replaces any previous custom view. Passing null clears it, so the message or list area comes
     * back at the next show().
     */
    public void setView(View view) {
        customView = view;
        customContent.removeAllViews();
        if (customView != null) {
            customContent.addView(customView);
        }
    }

    @Override
    public void show() {
        // Visibility is worked out before the window is shown, so the first layout pass already
        // omits the empty sections.
        updateVisibility();
        super.show();

        Window window;
        if (null != (window = getWindow())) {
            window.setBackgroundDrawable(backgroundDrawable);
        }
    }

    /**
     * Example with no custom view, an empty message and no list: contentLayout is GONE. For
     * buttons, a text counts as empty when StringUtils.isEmpty says so. If all three are empty the
     * whole bar is GONE. With only positive text "OK", the bar and the positive button are VISIBLE
     * and the other two are GONE.
     */
    void updateVisibility() {
        if (customView != null) {
            customContent.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        } else {
            customContent.setVisibility(View.GONE);
            if (StringUtils.isEmpty(messageView.getText()) && listView == null) {
                contentLayout.setVisibility(View.GONE);
            } else {
                contentLayout.setVisibility(View.VISIBLE);
            }
        }

        if (StringUtils.isEmpty(positiveButton.getText()) && StringUtils.isEmpty(neutralButton.getText()) && StringUtils.isEmpty(negativeButton.getText())) {
            buttonContent.setVisibility(View.GONE);
        } else {
            buttonContent.setVisibility(View.VISIBLE);
            positiveButton.setVisibility(StringUtils.isEmpty(positiveButton.getText()) ? View.GONE : View.VISIBLE);
            negativeButton.setVisibility(!StringUtils.isEmpty(negativeButton.getText()) ? View.VISIBLE : View.GONE);
            neutralButton.setVisibility(StringUtils.isEmpty(neutralButton.getText()) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Holds settings only; no dialog exists until create(). cancelable starts as true, and each
     * create() builds a new dialog.
     */
    public static final class Builder {
        private ListAdapter adapter;
        private boolean cancelable;
        private OnCancelListener cancelListener;
        private Context context;
        private CharSequence[] items;
        private Drawable icon;
        private int iconResId;
        private DialogInterface.OnClickListener itemsListener;
        private AdapterView.OnItemSelectedListener itemSelectedListener;
        private DialogInterface.OnKeyListener keyListener;
        private DialogInterface.OnClickListener negativeListener;
        private CharSequence negativeText;
        private CharSequence message;
        private DialogInterface.OnClickListener neutralListener;
        private CharSequence neutralText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence positiveText;
        private CharSequence title;
        private View view;

        public Builder(Context context) {
            cancelable = true;
            this.context = context;
        }

        /**
         * The title goes straight into titleView, not through setTitle, so Dialog's own title
         * stays unset. If both an icon resource and a Drawable are set, the resource is applied
         * first and the Drawable then replaces it.
         */
        public final CustomDialog create() {
            CustomDialog dialog = new CustomDialog(context);
            dialog.titleView.setText(title);
            if (iconResId != 0) {
                dialog.setIcon(iconResId);
            }
            if (icon != null) {
                dialog.setIcon(icon);
            }
            // A null view clears the custom area, which leaves the message or list in use.
            dialog.setView(view);
            dialog.setMessage(message);
            if (positiveText != "") {
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            } else {
                dialog.positiveButton.setVisibility(View.GONE);
            }
            if (negativeText != "") {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            } else {
                dialog.negativeButton.setVisibility(View.GONE);
            }
            if (neutralText != "") {
                dialog.setButton(BUTTON_NEUTRAL, neutralText, neutralListener);
            } else {
                dialog.neutralButton.setVisibility(View.GONE);
            }
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            if (keyListener != null) {
                dialog.setOnKeyListener(keyListener);
            }
            // An adapter given through setAdapter takes precedence over items. An adapter built
            // from items is stored back in the builder field, so a later create() reuses it even
            // if setItems is called again.
            if (adapter == null) {
                if (items != null) {
                    adapter = new ArrayAdapter(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
                }
            }
            if (adapter != null) {
                // The same itemsListener serves both setAdapter and setItems. Whichever of those
                // was called last decides the click listener.
                dialog.initListView(adapter, itemsListener, itemSelectedListener);
            }
            return dialog;
        }

        public final Builder setAdapter(ListAdapter listAdapter, DialogInterface.OnClickListener onClickListener) {
            adapter = listAdapter;
            itemsListener = onClickListener;
            return this;
        }

        public final Builder setCancelable(boolean flag) {
            cancelable = flag;
            return this;
        }

        public final Builder setIcon(int res) {
            iconResId = res;
            return this;
        }

        public final Builder setIcon(Drawable drawable) {
            icon = drawable;
            return this;
        }

        public final Builder setItems(int resId, DialogInterface.OnClickListener onClickListener) {
            // The string array is read from resources right away, at this call, not when create()
            // runs.
            items = context.getResources().getTextArray(resId);
            itemsListener = onClickListener;
            return this;
        }

        public final Builder setItems(CharSequence[] charSequences, DialogInterface.OnClickListener onClickListener) {
            items = charSequences;
            itemsListener = onClickListener;
            return this;
        }

        public final Builder setMessage(int res) {
            // getText keeps any styling that the resource string carries.
            message = context.getText(res);
            return this;
        }

        public final Builder setMessage(CharSequence charSequence) {
            message = charSequence;
            return this;
        }

        public final Builder setNegativeButton(int messageId, OnClickListener listener) {
            negativeText = context.getText(messageId);
            negativeListener = listener;
            return this;
        }

        public final Builder setNegativeButton(CharSequence charSequence, OnClickListener listener) {
            negativeText = charSequence;
            negativeListener = listener;
            return this;
        }

        public final Builder setNeutralButton(int messageId, OnClickListener listener) {
            neutralText = context.getText(messageId);
            neutralListener = listener;
            return this;
        }

        public final Builder setNeutralButton(CharSequence charSequence, OnClickListener listener) {
            neutralText = charSequence;
            neutralListener = listener;
            return this;
        }

        public final Builder setOnCancelListener(OnCancelListener onCancelListener) {
            cancelListener = onCancelListener;
            return this;
        }

        public final Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
            itemSelectedListener = onItemSelectedListener;
            return this;
        }

        public final Builder setOnKeyListener(OnKeyListener onKeyListener) {
            keyListener = onKeyListener;
            return this;
        }

        public final Builder setPositiveButton(int messageId, OnClickListener listener) {
            positiveText = context.getText(messageId);
            positiveListener = listener;
            return this;
        }

        public final Builder setPositiveButton(CharSequence charSequence, OnClickListener listener) {
            positiveText = charSequence;
            positiveListener = listener;
            return this;
        }

        public final Builder setTitle(int res) {
            title = context.getText(res);
            return this;
        }

        public final Builder setTitle(CharSequence charSequence) {
            title = charSequence;
            return this;
        }

        public final Builder setView(View v) {
            view = v;
            return this;
        }

        /**
         * Shorthand for create() followed by show() on the result. The dialog is returned so the
         * caller can dismiss it later.
         */
        public final CustomDialog show() {
            CustomDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
