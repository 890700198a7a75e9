/*
 * BaseAdapter that suppresses change notifications while paused; unpausing sends one notification
 * so attached views catch up on changes.
 */
package com.jalvedex.sdk;

import android.widget.BaseAdapter;

public abstract class PausableAdapter extends BaseAdapter {
    private boolean paused;

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void notifyDataSetChanged() {
        if (!paused) {
            super.notifyDataSetChanged();
        }
    }

    public void setPaused(boolean pause) {
        paused = pause;
        if (!paused) {
            notifyDataSetChanged();
        }
    }
}
