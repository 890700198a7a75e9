/*
 * One array feeds both the adapter and the tap handler, so the position the grid reports always
 * names the emoticon handed to the delegate.
 */
package com.jalvedex.sdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

/**
 * The emoticon panel: a grid of emoticons; a tapped one is handed to the delegate.
 */
public final class EmoticonGrid extends GridView implements AdapterView.OnItemClickListener {
    public interface EmoticonDelegate {
        void onEmoticonSelected(EmoticonGrid panel, int idx, String emoticon);
    }

    /**
     * Twelve text emoticons; the position in this array is the idx given to the delegate.
     */
    private static final String[] EMOTICONS = { ":)", ":D", ";)", ":P", ":(", ":'(", ":O", ":@", "<3", "(y)", "8)", ":|" };

    private EmoticonDelegate delegate;

    public EmoticonGrid(Context context) {
        super(context);
        // Four columns lay the twelve out in three rows.
        setNumColumns(4);
        setOnItemClickListener(this);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return EMOTICONS.length;
            }

            @Override
            public Object getItem(int position) {
                return EMOTICONS[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Size 20 is in scaled pixels, the default unit of TextView.setTextSize. A new
                // cell is made on each call, and convertView is ignored.
                TextView cell = FriendListAdapter.text(getContext(), EMOTICONS[position], 20, 0xFF000000);
                cell.setGravity(Gravity.CENTER);
                // Adds 8 above and below, scaled through rp.
                cell.setPadding(0, AndroidUtils.rp(8), 0, AndroidUtils.rp(8));
                return cell;
            }
        });
    }

    public void setDelegate(EmoticonDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap with no delegate does nothing.
        if (delegate != null) {
            delegate.onEmoticonSelected(this, position, EMOTICONS[position]);
        }
    }
}
