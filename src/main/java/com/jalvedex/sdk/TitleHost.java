package com.jalvedex.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A screen of the SDK: the "title" bar above the view from myLayout(). Subclasses may switch the
 * title bar and the options menu off at any time; both flags are read when they are used.
 */
public abstract class TitleHost extends Activity {

  protected boolean menuEnabled = true;
  protected boolean titleBarEnabled = true;

  protected abstract View myLayout();

  public View findViewById(String name) {
    return findViewById(ResourceLoader.id(name));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // The title bar takes only its own height at the top.
    root.addView(ResourceLoader.layout(this, "title"),
                 new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // Height 0 with weight 1 gives the subclass view all the space left below the title.
    root.addView(myLayout(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
    setContentView(root);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Returning false keeps the menu from showing, and the flag is checked on every opening.
    return menuEnabled && super.onPrepareOptionsMenu(menu);
  }

  /**
   * The bar shows only a non-empty title, and only while titleBarEnabled is on.
   */
  public void setPapayaTitle(String title) {
    TextView titleView = (TextView) findViewById("title_text");
    titleView.setText(title);
    // GONE collapses the bar's space; the text is still set while hidden.
    titleView.setVisibility(titleBarEnabled && !StringUtils.isEmpty(title) ? View.VISIBLE : View.GONE);
  }

  public String title() {
    // A null title gives the string "null".
    return String.valueOf(getTitle());
  }

}
