/*
 * Shows a row of tab buttons in a horizontal scroll view, with left and right arrow buttons over
 * its edges. refreshWithCtx rebuilds the buttons from the "tabs" array of a JSON context. onClick
 * hands the delegate the tab's index together with that tab's JSON object, taken from the same
 * array. Layout and scroll callbacks keep the arrows in step with the scroll position. On the
 * first layout, the selected tab is scrolled toward the middle.
 */
package com.jalvedex.sdk;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

final public class TabBar extends RelativeLayout implements View.OnClickListener, ScrollableView.Delegate, ViewIdHolder {
  
  public interface TabListener {
    public void barButtonClicked(TabBar tabBar, int tabIdx, JsonObject tabContext);
  }
  
  private ImageButton leftArrow;
  private ImageButton rightArrow;
  private ScrollableView scrollView;
  private LinearLayout tabContainer;
  /**
   * Held weakly, so the bar does not keep its listener alive; the caller must keep its own
   * reference.
   */
  private WeakReference<TabListener> delegateRef;
  private String viewId;
  private JsonObject tabsContext;
  private ArrayList<TabButton> tabButtons = new ArrayList<TabButton>(10);
  /**
   * Set after the first layout so centring runs once; later layouts only refresh the arrows.
   */
  private boolean centered = false;
  
  public TabBar(Context context, AbsoluteLayout.LayoutParams lp) {
    super(context);
    setLayoutParams(lp);
    setupViews();
  }
  
  /**
   * Finds the first selected button and scrolls so its centre lines up with the middle of the
   * viewport. When the centre is right of the middle, the target is clamped so the last tab's
   * right edge stays at the viewport edge: with sr=600, scw=300 and tbc=500, tx=350 becomes 300.
   * When it is left of the middle, a negative target becomes sl: with tbc=100 and scw=300, tx=-50
   * becomes sl.
   */
  private void centerSelected() {
    int selIdx = -1;
    for (int i = 0; i < tabButtons.size(); i++) {
      if (tabButtons.get(i).isSelected()) {
        selIdx = i;
        break;
      }
    }
    if (selIdx != -1) {
      TabButton tb = tabButtons.get(selIdx);
      float tbc = tb.getLeft() + tb.getWidth() / 2.0f;
      float sl = tabButtons.get(0).getLeft();
      float sr = tabButtons.get(tabButtons.size() - 1).getRight();
      
      int scx = scrollView.getScrollX();
      float scw = scrollView.getWidth();

      if (tbc - scx > scw / 2.0f) {
        float tx = tbc - scw / 2.0f;
        if (sr - tx < scw) tx = sr - scw;
        scrollView.smoothScrollTo((int)tx, 0);
      } else if (tbc - scx < scw / 2.0f) {
        float tx = tbc - scw / 2.0f;
        if (tx < 0 || sl - tx < 0) tx = sl;
        scrollView.smoothScrollTo((int)tx, 0);
      }
    }
  }

  /**
   * The left arrow shows whenever the view is scrolled away from 0. The right arrow shows only
   * while the last tab's right edge lies beyond the visible width: with maxX=600, cx=300 and
   * width=300, 300 is not greater than 300, so it is hidden.
   */
  private void refreshArrows() {
    int cx = scrollView.getScrollX();
    if (cx == 0) {
      leftArrow.setVisibility(View.GONE);
    } else {
      leftArrow.setVisibility(View.VISIBLE);
    }
    
    if (!tabButtons.isEmpty()) {
      int maxX = tabButtons.get(tabButtons.size() - 1).getRight();
      if (maxX - cx > scrollView.getWidth()) {
        rightArrow.setVisibility(View.VISIBLE);
      } else {
        rightArrow.setVisibility(View.GONE);
      }
    } else {
      rightArrow.setVisibility(View.GONE);
    }
  }
  
  private void setupViews() {
    // The null check keeps repeated calls from adding the scroll view and arrows a second time.
    if (scrollView == null) {
      scrollView = new ScrollableView(getContext());
      scrollView.setDelegate(this);
      scrollView.setHorizontalScrollBarEnabled(false);
      scrollView.setFadingEdgeLength(10);
      scrollView.setHorizontalFadingEdgeEnabled(true);
      
      leftArrow = new ImageButton(getContext());
      rightArrow = new ImageButton(getContext());
      leftArrow.setImageDrawable(ResourceLoader.drawable(getContext(), "hori_arrow_l"));
      leftArrow.setBackgroundColor(0);
      rightArrow.setImageDrawable(ResourceLoader.drawable(getContext(), "hori_arrow_r"));
      rightArrow.setBackgroundColor(0);
      
      tabContainer = new LinearLayout(getContext());
      tabContainer.setBackgroundColor(0);
      LayoutParams rlp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
      scrollView.setLayoutParams(rlp);
      scrollView.addView(tabContainer);
      
      rlp = new LayoutParams(34, 36);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      rlp.addRule(RelativeLayout.CENTER_VERTICAL);
      leftArrow.setLayoutParams(rlp);
      leftArrow.setOnClickListener(this);
      
      rlp = new LayoutParams(34, 36);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      rlp.addRule(RelativeLayout.CENTER_VERTICAL);
      rightArrow.setLayoutParams(rlp);
      rightArrow.setOnClickListener(this);
      
      // The arrows are added after the scroll view, so they are drawn above it at the edges.
      addView(scrollView);
      addView(leftArrow);
      addView(rightArrow);
    }
  }
  
  public TabListener getDelegate() {
    return delegateRef != null ? delegateRef.get() : null;
  }

  public String getViewId() {
    return viewId;
  }

  public void onClick(View view) {
    if (view == leftArrow) {
      scrollView.arrowScroll(View.FOCUS_LEFT);
    } else if (view == rightArrow) {
      scrollView.arrowScroll(View.FOCUS_RIGHT);
    } else {
      TabListener l = getDelegate();
      if (l != null) {
        // Buttons are added in the array's order, so this index picks the matching entry of
        // tabsContext's "tabs" array.
        int btnIdx = tabButtons.indexOf(view);
        l.barButtonClicked(this, btnIdx, 
                           HttpJsonUtils.getJsonObject(HttpJsonUtils.getJsonArray(tabsContext, "tabs"), btnIdx));
      }
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    refreshArrows();
    // Button positions are only known after layout, which is why the first centring waits until
    // here.
    if (!centered) {
      centerSelected();
      centered = true;
    }
  }

  public void refreshWithCtx(JsonObject tabsContext) {
    this.tabsContext = tabsContext;
    
    // Listeners are cleared on the old buttons before removal, so a stale button cannot report
    // clicks with an index into the new list.
    for (int i = 0; i < tabButtons.size(); i++) {
      TabButton tb = tabButtons.get(i);
      tb.setOnClickListener(null);
      AndroidUtils.removeFromSuperView(tb);
    }
    tabButtons.clear();
    
    JsonArray tabs = HttpJsonUtils.getJsonArray(tabsContext, "tabs");
    // A context without "tabs" leaves the bar empty.
    if (tabs == null) return;
    
    for (int i = 0; i < tabs.length(); i++) {
      try {
        JsonObject tab = tabs.getJSONObject(i);
        TabButton tb;
        // The first and last tabs get rounded end drawables. A single tab takes the left one,
        // since the i == 0 case is checked first.
        if (i == 0) {
          tb = new TabButton(getContext(), 
                             ResourceLoader.drawable(getContext(), "hori_btn_left"), 
                             ResourceLoader.drawable(getContext(), "hori_btn_hover_left"));
        } else if (i == tabs.length() - 1) {
          tb = new TabButton(getContext(), 
                             ResourceLoader.drawable(getContext(), "hori_btn_right"), 
                             ResourceLoader.drawable(getContext(), "hori_btn_hover_right"));
        } else {
          tb = new TabButton(getContext(), 
                             ResourceLoader.drawable(getContext(), "hori_btn"), 
                             ResourceLoader.drawable(getContext(), "hori_btn_hover"));
        }
        tb.setText(HttpJsonUtils.getJsonString(tab, "text"));
        tb.setTextColor(0xff000000);
        tb.setTypeface(Typeface.DEFAULT_BOLD);
        tb.setGravity(Gravity.CENTER_VERTICAL);
        tb.setPadding(10, 6, 10, 10);
        if (HttpJsonUtils.getJsonInt(tab, "active") == 1) {
          tb.setSelected(true);
        }
        LinearLayout.LayoutParams lp = 
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = 1;
        tb.setLayoutParams(lp);
        tabContainer.addView(tb);
        tb.setOnClickListener(this);
        tabButtons.add(tb);
      } catch (Exception e) {
      }
    }
  }
  
  public void scrollChanged(int l, int t, int ol, int ot) {
    refreshArrows();
  }

  public void setActiveButton(int idx) {
    for (int i = 0; i < tabButtons.size(); i++) {
      tabButtons.get(i).setSelected(idx == i);
    }
  }

  public void setDelegate(TabListener delegate) {
    if (delegate == null) {
      delegateRef = null;
    } else {
      delegateRef = new WeakReference<TabListener>(delegate);
    }
  }
  
  public void setViewId(String viewId) {
    this.viewId = viewId;
  }

}
