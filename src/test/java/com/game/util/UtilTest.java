package com.game.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void arrayGrowsShiftsAndLooksUpByIdentity() {
		Array array = new Array(0);
		for (int i = 0; i < 20; i++) {
			array.addElement("e" + i);
		}
		String a = new String("a");
		array.insertElementAt(1, a);
		assertEquals(21, array.size());
		assertEquals("e1", array.elementAt(2));
		// an equal but different object is not found
		assertEquals(-1, array.indexOf(new String("a")));
		assertFalse(array.contain(new String("a")));
		array.removeElement(new String("a"));
		assertEquals(1, array.indexOf(a));
		array.removeElement(a);
		assertFalse(array.contain(a));
		assertEquals("e5", array.removeElementAt(5));
		array.removeOldElement(2);
		array.removeNewElement(15);
		assertArrayEquals(new Object[] { "e2", "e3" }, array.toArray());
		array.removeOldElement(3);
		assertEquals(2, array.size());
		array.removeAllElements();
		assertTrue(array.isEmpty());
		Array.main(new String[0]);
	}

	@Test
	public void helperRules() {
		assertEquals(42, T.atoi("42"));
		assertEquals(0, T.atoi("4x"));
		assertEquals(0, T.atoi(null));
		assertTrue(T.bolInside(5, 4, 6));
		assertFalse(T.bolInside(4, 4, 6));
		assertFalse(T.bolInside(6f, 4f, 6f));
		assertTrue(T.inside(10, 10, 5, 5, 10, 14));
		assertFalse(T.inside(10, 10, 5, 5, 15, 12));
		assertFalse(T.inside(10, 10, -1, 5, 10, 10));
		assertTrue(T.inside(new Rect(0, 0, 2, 2), 1, 1));
		assertTrue(T.inRange(3, 4, new int[] { 3, 1, 5, 4 }));
		assertFalse(T.inRange(6, 4, new int[] { 3, 1, 5, 4 }));
		assertArrayEquals(new int[] { 0, 63, 127, 191 }, T.getLinerColor(0, 0xFF, 4));
		assertArrayEquals(new int[] { 0xFF0000, 0x80007F }, T.getLinerColor(0xFFFF0000, 0x0000FF, 2));
	}
}
