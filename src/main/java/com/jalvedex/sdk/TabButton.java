package com.jalvedex.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

/**
 * A tab of the TabBar: the hover image while selected or pressed, the normal image otherwise.
 */
public class TabButton extends Button {

  public TabButton(Context context, Drawable normal, Drawable hover) {
    super(context);
    StateListDrawable sld = new StateListDrawable();
    // The first matching state wins, so the empty catch-all state must stay last.
    sld.addState(new int[] { android.R.attr.state_selected }, hover);
    sld.addState(new int[] { android.R.attr.state_pressed }, hover);
    // An empty state set matches every state, giving normal whenever neither selected nor pressed
    // applies.
    sld.addState(new int[] {}, normal);
    setBackgroundDrawable(sld);
  }

}
