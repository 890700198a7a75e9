/*
 * A growable list of objects backed by an array: slots 0..size-1 hold elements, and the removal
 * methods null the freed slots so removed objects can be collected. Capacity grows by half plus
 * one when full, and removeElementAt can shrink it. Every lookup and removal by object compares by
 * identity, not equals().
 */
package com.game.util;

public class Array {
		private Object[] data;
		private int size;

		public Array() {
			this(16);
		}

		public Array(int size) {
			data = new Object[size];
		}

		public void addElement(Object value) {
			if (size >= data.length) {
				increaseArray();
			}
			data[size++] = value;
		}

		public void insertElementAt(int index, Object value) {
			if (size >= data.length) {
				increaseArray();
			}
			// Shifts index..size-1 up one slot, working from the end so nothing is overwritten
			// before it is copied. index must lie between 0 and size.
			for (int i = size; i > index; --i) {
				data[i] = data[i - 1];
			}
			++size;
			data[index] = value;
		}

		public Object elementAt(int i) {
			return data[i];
		}

		public int size() {
			return size;
		}

		private void increaseArray() {
			Object src[] = data;
			// The new length is old*1.5+1. The +1 lets a zero-capacity array grow, e.g. 0 → 1 → 2
			// → 4 → 7.
			data = new Object[src.length + (src.length >> 1) + 1];
			System.arraycopy(src, 0, data, 0, src.length);
		}

		public Object[] toArray() {
			Object[] rs = new Object[size];
			System.arraycopy(data, 0, rs, 0, size);
			return rs;
		}

		/**
		 * Copies min(objects.length, size) elements. Slots of objects past that count are left
		 * untouched.
		 */
		public void copyInto(Object[] objects) {
			int s = objects.length;
			if (s > size) {
				s = size;
			}
			for (int i = 0; i < s; i++) {
				objects[i] = data[i];
			}
		}

		public void removeAllElements() {
			// With more than 16 elements the backing array is replaced by a fresh 16-slot one
			// instead of nulling each slot.
			if (size > 16) {
				// shrink
				data = null;
				data = new Object[16];
			} else {
				for (int i = 0; i < size; i++) {
					data[i] = null;
				}
			}
			size = 0;
		}

		public Object removeElementAt(int n) {
			Object obj = null;
			// An index at or past size removes nothing and returns null.
			if (n < size) {
				obj = data[n];
				--size;

				for (int i = n; i < size; ++i) {
					data[i] = data[i + 1];
				}
				data[size] = null;
				// Shrinks when more than 16 elements remain and they fill under half the capacity,
				// e.g. 20 elements in 48 slots become 31 slots.
				if (size > 16 && data.length > size << 1) {
					Object src[] = data;
					data = new Object[size + (size >> 1) + 1];
					System.arraycopy(src, 0, data, 0, size);
				}
			}
			return obj;
		}

		/**
		 * Fills a zero-capacity array with 16 strings, forcing several growths. It prints the
		 * whole backing array, null spare slots included, before and after removeElementAt(16);
		 * since 16 equals size, that call removes nothing.
		 */
		public static void main(String[] args) {
			Array array = new Array(0);
			for (int i = 0; i < 16; i++) {
				array.addElement(i + "");
			}
			array.print();
			array.removeElementAt(16);
			array.print();
		}

		private void print() {
			System.out.print("{");
			for (int i = 0; i < data.length; i++) {
				System.out.print(data[i] + ", ");
			}
			System.out.println("}");
		}

		public boolean isEmpty() {
			return size == 0;
		}

		public void set(int i, Object ele) {
			data[i] = ele;
		}

		public void removeElement(Object obj) {
			for (int i = 0; i < size; i++) {
				// Identity match, so an equal but distinct object stays. Only the first match is
				// removed.
				if (obj == data[i]) {
					size--;
					for (int j = i; j < size; j++) {
						data[j] = data[j + 1];
					}
					data[size] = null;
					return;
				}
			}
		}

		/**
		 * Drops the num oldest elements from the front by shifting the rest down, e.g. size 5 and
		 * num 2 move elements 2..4 to 0..2. A num larger than size does nothing.
		 */
		public void removeOldElement(int num) {
			if (num <= size) {
				int i = 0;
				for (i = 0; i < size - num; i++) {
					data[i] = data[i + num];
				}
				int oldSize = size;
				size -= num;
				for (i = size; i < oldSize; i++) {
					data[i] = null;
				}
			}
		}

		
		/**
		 * Drops the num newest elements from the tail. A num larger than size does nothing.
		 */
		public void removeNewElement(int num) {
			if (num <= size) {
				int i = 0;
				size -= num;
				for (i = size; i < size + num; i++) {
					data[i] = null;
				}
			}
		}
		public boolean contain(Object obj) {
			for (int i = 0; i < size; i++) {
				if (obj == data[i]) {
					return true;
				}
			}
			return false;
		}

		public int indexOf(Object obj) {
			for (int i = 0; i < size; i++) {
				if (obj == data[i]) {
					return i;
				}
			}
			return -1;
		}
	}
