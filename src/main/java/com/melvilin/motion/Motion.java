package com.melvilin.motion;

import android.view.MotionEvent;

import com.test.snes.input.VirtualKeypad;
import com.test.snes.input.VirtualKeypad.Control;
import com.test.snes.input.VirtualKeypad.Dpad;

import java.util.List;

/**
 * Single-touch handling for a VirtualKeypad. On a press, the first control in controlList whose
 * area holds the point handles it. The d-pad is forwarded, keyCode -9999 toggles bolRun, and any
 * other control replaces the key state with its own code. Moves only steer the d-pad. Release,
 * outside or cancel clears every key and touched flag.
 */
public class Motion implements IMotion {

    VirtualKeypad keypad;

    public Motion(VirtualKeypad keyp) {
        this.keypad = keyp;
    }

    @Override
    public void OnTouch(MotionEvent event) {

        int action = event.getAction();
        int X = (int) event.getX();
        int Y = (int) event.getY();

        List<Control> list = keypad.controlList;
        if (action == MotionEvent.ACTION_DOWN) {
            for (int i = 0; i < list.size(); i++) {
                Control control = list.get(i);
                if (control.checkTouched(X, Y)) {
                    if (control instanceof Dpad) {
                        keypad.onDpadTouch(X, Y, action);
                    } else if (control.keyCode == -9999) {
                        // run/pause toggle button
                        keypad.bolRun = !keypad.bolRun;
                        keypad.postInvalidate();
                    } else {
                        // setKeyStates replaces rather than combines, so only one button is held
                        // at a time here.
                        keypad.setKeyStates(control.keyCode);
                    }
                    control.bolTouched = true;
                    return;
                }
            }
            return;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Only the d-pad follows a moving finger; sliding off a button does not release it
            // until the finger lifts.
            if (keypad.dpad.checkTouched(X, Y)) {
                keypad.onDpadTouch(X, Y, action);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_CANCEL) {
            keypad.setKeyStates(0);
            for (int i = 0; i < list.size(); i++) {
                Control control = list.get(i);
                control.bolTouched = false;
            }
        }
    }

}
