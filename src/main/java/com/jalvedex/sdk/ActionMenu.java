/*
 * Callers fill the action list with addAction or clearActions and set a delegate. onClick turns
 * the list into dialog labels in the same order, so the index the dialog reports selects the
 * matching Action. The menu carries targetCard for whoever handles the choice.
 */
package com.jalvedex.sdk;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;

/**
 * A list of actions on a target card; a click shows them in a dialog and the one chosen goes to
 * the delegate.
 */
public final class ActionMenu extends View implements View.OnClickListener {
    public interface ActionDelegate {
        void onActionSelected(ActionMenu actionMenu, Action action);
    }

    public static final class Action {
        public final int id;
        final String label;

        /** Every action is offered without an icon (icon is null). */
        public Action(int id, Drawable icon, String label) {
            this.id = id;
            this.label = label;
        }
    }

    public ChatEntry targetCard;
    private ActionDelegate delegate;
    /**
     * The order of insertion is the order shown in the dialog.
     */
    private final ArrayList<Action> actions = new ArrayList<Action>(4);

    public ActionMenu(Context context) {
        super(context);
    }

    public void setActionDelegate(ActionDelegate delegate) {
        this.delegate = delegate;
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    public void clearActions() {
        actions.clear();
    }

    @Override
    public void onClick(View v) {
        // With no actions the array is empty and the dialog still opens, with no items.
        CharSequence[] items = new CharSequence[actions.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = actions.get(i).label;
        }
        new CustomDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Without a delegate the choice is dropped. which indexes actions because the
                // labels were copied in list order.
                if (delegate != null) {
                    delegate.onActionSelected(ActionMenu.this, actions.get(which));
                }
            }
        }).create().show();
    }
}
