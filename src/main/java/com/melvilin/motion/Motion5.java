/*
 * Tracks up to two fingers on the VirtualKeypad, so two buttons can be held together. Pressed key
 * codes are ORed into the keypad's key state, and each pressed control records in its action field
 * the down code of the pointer that pressed it. A later pointer-up looks for that tag and clears
 * only that control's bits. Comparisons use the raw getAction() value, which carries the pointer
 * index. Pointer 0 yields ACTION_DOWN, ACTION_POINTER_DOWN or ACTION_POINTER_UP, pointer 1 yields
 * the POINTER_2 codes, and a third pointer matches no branch and is ignored. A final up or cancel
 * clears every key and tag.
 */
package com.melvilin.motion;

import android.view.MotionEvent;

import com.test.snes.input.VirtualKeypad;
import com.test.snes.input.VirtualKeypad.Control;
import com.test.snes.input.VirtualKeypad.Dpad;

import java.util.List;

public class Motion5 implements IMotion {

    VirtualKeypad keypad;

    public Motion5(VirtualKeypad keyp) {
        this.keypad = keyp;
    }

    @Override
    public void OnTouch(MotionEvent event) {

        int action = event.getAction();
        int X = (int) event.getX();
        int Y = (int) event.getY();

        List<Control> list = keypad.controlList;
        // ACTION_POINTER_DOWN here means pointer 0 went down while pointer 1 was already held;
        // getX and getY without an index read pointer 0, matching that finger.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // Pointer 0's position is stored on the keypad and a redraw is requested before any
            // control is hit-tested.
            keypad.lastX = (int) event.getX(0);
            keypad.lastY = (int) event.getY(0);
            keypad.postInvalidate();
            for (int i = 0; i < list.size(); i++) {
                Control control = list.get(i);
                // Controls already held are skipped, so a finger landing on a held button cannot
                // toggle or press it twice.
                if (!control.bolTouched&&control.checkTouched(X, Y)) {
                    if (control instanceof Dpad) {
                        keypad.onDpadTouch(X, Y, action);
                    } else if (control.keyCode == -9999) {
                        // run/pause toggle button
                        keypad.bolRun = !keypad.bolRun;
                    } else {
                        // Combining keeps the other finger's buttons held; example: with state
                        // 0x01 and a keyCode of 0x02, the new state is 0x03.
                        int keyState = keypad.getKeyStates();
                        keyState |= control.keyCode;
                        keypad.setKeyStates(keyState);
                    }
                    control.bolTouched = true;
                    // Tags the control so the pointer-up branch, which looks for
                    // ACTION_POINTER_DOWN, can find it.
                    control.action = MotionEvent.ACTION_POINTER_DOWN;
                    return;
                }
            }
            return;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Only the d-pad follows movement, and only pointer 0's coordinates are checked.
            if (keypad.dpad.checkTouched(X, Y)) {
                keypad.onDpadTouch(X, Y, action);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_CANCEL) {
            // The last finger leaving clears every key; each tag is overwritten with the up code,
            // so no later pointer-up branch can match a stale control.
            keypad.setKeyStates(0);
            for (int i = 0; i < list.size(); i++) {
                Control control = list.get(i);
                control.bolTouched = false;
                control.action = action;
            }
            keypad.postInvalidate();
            return;
        } else if (action == MotionEvent.ACTION_POINTER_2_DOWN) {
            // Both pointers' positions are stored, then pointer 1 (index 1) is hit-tested.
            keypad.lastX = (int) event.getX(0);
            keypad.lastY = (int) event.getY(0);
            keypad.lastX2 = (int) event.getX(1);
            keypad.lastY2 = (int) event.getY(1);
            keypad.postInvalidate();
            for (int i = 0; i < list.size(); i++) {
                Control control = list.get(i);
                if (!control.bolTouched&&control.checkTouched((int) event.getX(1), (int) event.getY(1))) {
                    if (control instanceof Dpad) {
                        // The d-pad is given ACTION_DOWN instead of the pointer code, so
                        // onDpadTouch treats the second finger as a fresh press.
                        keypad.onDpadTouch((int) event.getX(1), (int) event.getY(1), MotionEvent.ACTION_DOWN);
                    } else if (control.keyCode == -9999) {
                        keypad.bolRun = !keypad.bolRun;
                        keypad.postInvalidate();
                    } else {
                        int keyState = keypad.getKeyStates();
                        keyState |= control.keyCode;
                        keypad.setKeyStates(keyState);
                    }
                    control.bolTouched = true;
                    // This tag pairs with the ACTION_POINTER_2_UP branch, so only pointer 1
                    // lifting releases this control.
                    control.action = MotionEvent.ACTION_POINTER_2_DOWN;
                    return;
                }
            }
            return;
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Pointer 0 lifted while pointer 1 stays down; only the first control tagged
            // ACTION_POINTER_DOWN is released.
            for (int i = 0; i < list.size(); i++) {
                Control control = list.get(i);
                if (control.bolTouched && control.action == MotionEvent.ACTION_POINTER_DOWN) {
                    if (control instanceof Dpad) {
                        // The d-pad is told ACTION_UP at pointer 0's last coordinates.
                        keypad.onDpadTouch(X, Y, MotionEvent.ACTION_UP);
                    } else if (control.keyCode != -9999) {
                        int keyState = keypad.getKeyStates();
                        // Clearing only this control's bits leaves the other finger's buttons
                        // held; the run toggle holds no bits, so its release clears none.
                        keyState &= ~control.keyCode;
                        keypad.setKeyStates(keyState);
                    }
                    control.bolTouched = false;
                    control.action = MotionEvent.ACTION_POINTER_UP;
                    return;
                }
            }
            return;
        } else if (action == MotionEvent.ACTION_POINTER_2_UP) {
            for (int i = 0; i < list.size(); i++) {
                Control control = list.get(i);
                // Pointer 1 lifted; the control it pressed is found by its ACTION_POINTER_2_DOWN
                // tag, while pointer 0's control stays held.
                if (control.bolTouched && control.action == MotionEvent.ACTION_POINTER_2_DOWN) {
                    if (control instanceof Dpad) {
                        // The d-pad release uses pointer 1's coordinates, since that finger is the
                        // one leaving.
                        keypad.onDpadTouch((int) event.getX(1), (int) event.getY(1), MotionEvent.ACTION_UP);
                    } else if (control.keyCode != -9999) {
                        int keyState = keypad.getKeyStates();
                        keyState &= ~control.keyCode;
                        keypad.setKeyStates(keyState);
                    }
                    control.bolTouched = false;
                    control.action = MotionEvent.ACTION_POINTER_2_UP;
                    return;
                }
            }
            return;
        }

    }

}
