package com.free.snes.emu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.free.snes.emu.Bugs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void opensWithButtonsAndSettings() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("Load ROM", ((Button) main.findViewById(R.id.Button01)).getText().toString());
		assertTrue(((CheckBox) main.findViewById(R.id.CheckBox01)).isChecked());
		assertTrue(((RadioButton) main.findViewById(R.id.RadioButton03)).isChecked());
	}
}
