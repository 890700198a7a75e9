/*
 * A settings entry that opens a dialog, waits for a single key press and saves that key's code as
 * an int preference, then shows the key's name as its summary. Pressing a configurable key stores
 * the code and closes the dialog as if confirmed, the positive button stores 0 instead, and
 * cancelling restores the previous value. The field oldValue holds the last saved value and
 * newValue the pending one; onSetInitialValue must seed both before the dialog is first shown.
 */
package com.test;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.free.snes.emu.Bugs.R;

public class GameKeyPreference extends DialogPreference implements DialogInterface.OnKeyListener {
	/**
	 * Used only by getKeyName to load the none and unknown labels.
	 */
	private Resources resources;

	/**
	 * Pending key code while the dialog is open; 0 means no key.
	 */
	private int newValue;
	/**
	 * Last persisted key code, restored into newValue when the dialog is cancelled.
	 */
	private int oldValue;


	public GameKeyPreference(Context context) {
		this(context, null);
	}

	public GameKeyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		resources = context.getResources();

		// The positive button does not confirm a key; onClick turns it into a clear (value 0).
		setPositiveButtonText(R.string.key_clear);
	}


	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// Registering this class as the dialog's key listener routes every key press to onKey
		// while the prompt is showing.
		builder.setMessage(R.string.press_key_prompt).setOnKeyListener(this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Clearing here means a positive result persists 0, which getKeyName shows as the none
		// label because KEYCODE_UNKNOWN is 0.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			newValue = 0;
		}

		super.onClick(dialog, which);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Cancel or back leaves nothing persisted and rolls the pending value back, so a later
		// summary update still shows the saved key.
		if (!positiveResult) {
			newValue = oldValue;
		}
		else {
			oldValue = newValue;
			persistInt(newValue);

			updateSummary();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Reads the XML default as an integer; a missing or unparsable attribute gives 0, the none
		// value.
		return a.getInteger(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Saved value if one exists, otherwise the default from onGetDefaultValue; getPersistedInt
		// falls back to 0.
		oldValue = restoreValue ? getPersistedInt(0) : (Integer) defaultValue;
		newValue = oldValue;

		updateSummary();
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean result;

		// Menu, D-pad, home and power return false so the dialog handles them normally and the
		// prompt stays open.
		if (!isKeyConfigurable(keyCode)) {
			result = false;
		}
		else {
			newValue = keyCode;

			// Calls the superclass directly so the positive result is recorded without going
			// through the overridden onClick, which would reset newValue to 0. Dismissing then
			// reaches onDialogClosed(true), which persists the code; for example pressing A saves
			// KEYCODE_A and the summary becomes "A".
			super.onClick(dialog, DialogInterface.BUTTON_POSITIVE);

			dialog.dismiss();
			result = true;
		}

		return result;
	}


	private void updateSummary() {
		// Uses newValue, which at every call site already equals the value just persisted or
		// restored.
		setSummary(getKeyName(newValue));
	}

	private static boolean isKeyConfigurable(int keyCode) {
		boolean result;

		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_POWER:
				result = false;
				break;
			default:
				result = true;
				break;
		}

		return result;
	}

	/**
	 * Digits, letters and a few named keys get fixed labels; the value 0 (KEYCODE_UNKNOWN) shows
	 * the none string and any other code shows the unknown string.
	 */
	private String getKeyName(int keyCode) {
		String name;

		switch (keyCode) {
			case KeyEvent.KEYCODE_0:
				name = "0";
				break;
			case KeyEvent.KEYCODE_1:
				name = "1";
				break;
			case KeyEvent.KEYCODE_2:
				name = "2";
				break;
			case KeyEvent.KEYCODE_3:
				name = "3";
				break;
			case KeyEvent.KEYCODE_4:
				name = "4";
				break;
			case KeyEvent.KEYCODE_5:
				name = "5";
				break;
			case KeyEvent.KEYCODE_6:
				name = "6";
				break;
			case KeyEvent.KEYCODE_7:
				name = "7";
				break;
			case KeyEvent.KEYCODE_8:
				name = "8";
				break;
			case KeyEvent.KEYCODE_9:
				name = "9";
				break;
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				name = "SHIFT (left)";
				break;
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				name = "SHIFT (right)";
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				name = "DPAD CENTER";
				break;
			case KeyEvent.KEYCODE_CALL:
				name = "CALL";
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				name = "Volume UP";
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				name = "Volume DOWN";
				break;
			case KeyEvent.KEYCODE_BACK:
				name = "BACK";
				break;
			case KeyEvent.KEYCODE_FOCUS:
				name = "FOCUS";
				break;
			case KeyEvent.KEYCODE_CAMERA:
				name = "CAMERA";
				break;
			case KeyEvent.KEYCODE_SEARCH:
				name = "SEARCH";
				break;
			case KeyEvent.KEYCODE_ALT_LEFT:
				name = "ALT (left)";
				break;
			case KeyEvent.KEYCODE_ALT_RIGHT:
				name = "ALT (right)";
				break;
			case KeyEvent.KEYCODE_ENTER:
				name = "ENTER";
				break;
			case KeyEvent.KEYCODE_COMMA:
				name = ",";
				break;
			case KeyEvent.KEYCODE_PERIOD:
				name = ".";
				break;
			case KeyEvent.KEYCODE_SPACE:
				name = "SPACE";
				break;
			case KeyEvent.KEYCODE_DEL:
				name = "DEL";
				break;
			case KeyEvent.KEYCODE_A:
				name = "A";
				break;
			case KeyEvent.KEYCODE_B:
				name = "B";
				break;
			case KeyEvent.KEYCODE_C:
				name = "C";
				break;
			case KeyEvent.KEYCODE_D:
				name = "D";
				break;
			case KeyEvent.KEYCODE_E:
				name = "E";
				break;
			case KeyEvent.KEYCODE_F:
				name = "F";
				break;
			case KeyEvent.KEYCODE_G:
				name = "G";
				break;
			case KeyEvent.KEYCODE_H:
				name = "H";
				break;
			case KeyEvent.KEYCODE_I:
				name = "I";
				break;
			case KeyEvent.KEYCODE_J:
				name = "J";
				break;
			case KeyEvent.KEYCODE_K:
				name = "K";
				break;
			case KeyEvent.KEYCODE_L:
				name = "L";
				break;
			case KeyEvent.KEYCODE_M:
				name = "M";
				break;
			case KeyEvent.KEYCODE_N:
				name = "N";
				break;
			case KeyEvent.KEYCODE_O:
				name = "O";
				break;
			case KeyEvent.KEYCODE_P:
				name = "P";
				break;
			case KeyEvent.KEYCODE_Q:
				name = "Q";
				break;
			case KeyEvent.KEYCODE_R:
				name = "R";
				break;
			case KeyEvent.KEYCODE_S:
				name = "S";
				break;
			case KeyEvent.KEYCODE_T:
				name = "T";
				break;
			case KeyEvent.KEYCODE_U:
				name = "U";
				break;
			case KeyEvent.KEYCODE_V:
				name = "V";
				break;
			case KeyEvent.KEYCODE_W:
				name = "W";
				break;
			case KeyEvent.KEYCODE_X:
				name = "X";
				break;
			case KeyEvent.KEYCODE_Y:
				name = "Y";
				break;
			case KeyEvent.KEYCODE_Z:
				name = "Z";
				break;
			case KeyEvent.KEYCODE_AT:
				name = "@";
				break;

			case KeyEvent.KEYCODE_UNKNOWN:
				name = resources.getString(R.string.key_none);
				break;
			default:
				name = resources.getString(R.string.key_unknown);
				break;
		}
		return name;
	}
}
