/*
 * An ArrayList for parts of the statement model. clone is shallow. deepCopy clones each Condition,
 * ProjectionItem and FromItem, and deep-copies nested ObjectLists recursively.
 */
package ElroTra;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List of the statement model (select items, operands, FROM items, ...).
 */
public class ObjectList<T> extends ArrayList<T> {

	public ObjectList() {
		super();
	}

	public ObjectList(Collection<? extends T> items) {
		super(items);
	}

	@Override
	@SuppressWarnings("unchecked")
	public ObjectList<T> clone() {
		// Shallow: the new list holds the same element objects.
		return (ObjectList<T>) super.clone();
	}

	/**
	 * A copy whose model elements are deep copies.
	 */
	@SuppressWarnings("unchecked")
	public ObjectList<T> deepCopy() {
		ObjectList<T> copy = new ObjectList<T>();
		for (T item : this) {
			// An item of none of the checked types, such as a String, goes into the copy as the
			// same object.
			Object o = item;
			if (item instanceof Condition)
				o = ((Condition) item).clone();
			else if (item instanceof ProjectionItem)
				o = ((ProjectionItem) item).clone();
			else if (item instanceof FromItem)
				o = ((FromItem) item).clone();
			else if (item instanceof ObjectList)
				o = ((ObjectList<?>) item).deepCopy();
			copy.add((T) o);
		}
		return copy;
	}
}
