/*
 * Receives raw touch events from a view and acts on them.
 */
package com.melvilin.motion;

import android.view.MotionEvent;

public interface IMotion {
    public void OnTouch(MotionEvent event);
}
