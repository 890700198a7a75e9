package com.jalvedex.sdk;

import java.lang.ref.WeakReference;
import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        // Null counts as empty.
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    public static int intValue(Object o) {
        return intValue(o, 0);
    }

    /**
     * Numbers give their int value, other objects are parsed from their text; anything else gives
     * defaultValue.
     */
    public static int intValue(Object o, int defaultValue) {
        // A Number is truncated by intValue, so 3.9 gives 3.
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            // Surrounding spaces are allowed, so " 42 " gives 42; null o throws inside the try and
            // gives defaultValue.
            return Integer.parseInt(o.toString().trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Safe get: null for a null list or an index out of range.
     */
    public static Object sget(List list, int index) {
        // A negative index also gives null.
        return list != null && index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public static int sgetInt(List list, int index) {
        return sgetInt(list, index, 0);
    }

    public static int sgetInt(List list, int index, int defaultValue) {
        Object o = sget(list, index);
        // A null element gives defaultValue as well.
        return o == null ? defaultValue : intValue(o, defaultValue);
    }

    public static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        // Returns the first match, or -1 when value is absent.
        return -1;
    }

    /**
     * Adds a weak reference to obj unless the list already holds one.
     */
    public static <T> void add(List<WeakReference<T>> refs, T obj) {
        for (int i = 0; i < refs.size(); i++) {
            // Compares by identity, not equals; cleared references are left in place here.
            if (refs.get(i).get() == obj) {
                return;
            }
        }
        refs.add(new WeakReference<T>(obj));
    }

    /**
     * Removes the references to obj and those already cleared.
     */
    public static <T> void remove(List<WeakReference<T>> refs, T obj) {
        // Walks backwards so that removing an element never skips the next one.
        for (int i = refs.size() - 1; i >= 0; i--) {
            T o = refs.get(i).get();
            if (o == null || o == obj) {
                refs.remove(i);
            }
        }
    }

    public static void sleep(long millis) {
        try {
            // An interrupt just ends the sleep early and is swallowed.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
