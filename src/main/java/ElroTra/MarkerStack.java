package ElroTra;

import java.util.Arrays;

/**
 * Stack of int marks (path lengths) for PathBuilder's rollback.
 */
public class MarkerStack {

	private int[] items = new int[16];

	private int size;

	public void push(int mark) {
		if (size == items.length) {
			items = Arrays.copyOf(items, size * 2);
		}
		items[size++] = mark;
	}

	public int pop() {
		return items[--size];
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public void clear() {
		size = 0;
	}
}
