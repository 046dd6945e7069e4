package app;

import java.util.Vector;

/**
 * SelectionList containing selectable elements (contacts, chat sessions)
 */
public final class SelectionList {

	/**
	 * Internal Vector used to store the elements
	 */
	private Vector items = null;

	/**
	 * Current element
	 */
	private Object current;

	/**
	 * Maximum capacity of the list
	 */
	private int capacity;

	/**
	 * Remove the oldest elements if the capacity of the list is exceeded
	 */
	private boolean evictOldest = false;

	/**
	 * size is the capacity. With evictOldest set, adding a new element to a full list first drops
	 * the element at index 0.
	 */
	public SelectionList(int size, boolean evictOldest) {
		items = new Vector();
		capacity = size;
		this.evictOldest = evictOldest;
	}

	public synchronized final void clear() {
		items.removeAllElements();
		setCurrent(null);
	}
	
	/**
	 * Removes item at the specified index
	 * @param index 
	 */
	private synchronized void removeAt(int index) {
		if(items.size() > index && index > -1)
			remove(items.elementAt(index));
	}

	/**
	 * Removes an item from the list
	 */
	public synchronized final void remove(Object item) {
		if (item != null) {
			//removal of current item means that the current item is set to the
			//previous one of the vector (or the next one if it was the first)
			if (item == current) {
				int index;
				// Removing the current element makes the previous one current, or the next one
				// when it was first, or null when it was the only one. For example, removing
				// current B from [A,B,C] leaves A current. Current is unchanged when the element
				// is not in the list.
				if((index = items.indexOf(item)) > 0) {
					setCurrent(items.elementAt(index - 1));
				}
				else if(index == 0) {
					setCurrent((items.size() > 1 ? items.elementAt(index + 1) : null));
				}
			}
			items.removeElement(item);
		}
	}

	/**
	 * Insert a new element into the list
	 * @param newElement Element to be added
	 */
	public synchronized final boolean add(Object newElement) {
		//if capacity is exceeded by a new element then remove the oldest element
		if(items.size() >= capacity && evictOldest && !items.contains(newElement)) {
            removeAt(0); //remove oldest
		}
		
		// A full list returns false even for an element already present. Below capacity a
		// duplicate is accepted without change and still reports true.
		if(items.size() < capacity) {
            if (!items.contains(newElement)) {
                items.addElement(newElement);
            }
            //if this is the first element then it becomes current
            if (items.size() == 1)
                setCurrent(newElement);
            return true;
        }
        return false;
	}

	/**
	 * Gets the current element from the list
	 * @return current element
	 */
	public final Object getCurrent() {
		return current;
	}

	/**
	 * Sets the current element
	 * @param current Element to set as current
	 */
	public final void setCurrent(Object current) {
		this.current = current;
	}

	/**
	 * Allows to circle through the elements of the list 
	 * when moving forward through the list
	 * @return next element
	 */
	public final Object next() {
		// Wraps from the last element to the first. A null current starts at the first, and an
		// empty list returns null.
		if (current != null) {
			int index = items.indexOf(current);
			setCurrent(items.size() > index + 1 ? items.elementAt(index + 1) : items.elementAt(0));
		} else if(items.size() > 0) { 
			setCurrent(items.elementAt(0));
		}
		return current;
	}

	/**
	 * Allows to circle through the elements of the list 
	 * when moving backwards through the list
	 * @return previous element
	 */
	public final Object previous() {
		// Wraps from the first element to the last. A null current starts at the last.
		if (current != null) {
			int index = items.indexOf(current);
			setCurrent(items.elementAt(index > 0 ? index - 1
					: items.size() - 1));
		} else if(items.size() > 0) {
			setCurrent(items.elementAt(items.size() - 1));
		}
		return current;
	}

	/**
	 * Gets the number of elements in the list
	 * @return size of list
	 */
	public final int size() {
		return items.size();
	}

	/**
	 * Gets the index of the element
	 * @param o the element to search for
	 * @return index of the element
	 */
	public final int indexOf(Object o) {
		return items.indexOf(o);
	}

	/**
	 * Gives access to the internal vector
	 * 
	 * @return items Vector containing the elements
	 */
	public final Vector getItems() {
		// The live Vector; changes made through it bypass the current-element handling.
		return items;
	}

	/**
	 * finds a chat session by jid in the selection list
	 * 
	 * @param jid Address of entity
	 * @return chat session if jid is the jid of a chat session in the list, null
	 *         otherwise
	 */
	public final ChatRoom findByAddress(String jid) {
		// Every element must be a ChatRoom or the cast throws. Both addresses are compared after
		// normalizeAddress.
		ChatRoom cs = null;
		for (int i = 0; i < items.size(); i++) {
			cs = (ChatRoom) items.elementAt(i);
			if (Mabber20.normalizeAddress(cs.getTarget()).equals(Mabber20.normalizeAddress(jid))) {
				return cs;
			}
		}
		return null;
	}

	/**
	 * @return Returns the capacity.
	 */
	public final int getCapacity() {
		return capacity;
	}
	
	/**
	 * Checks if there is room left for new elements 
	 * @return true if the list has reached its capacity
	 */
	public final boolean isFull() {
		// Compares with ==, so add and remove must keep the size at or below capacity.
		return items.size() == capacity;
	}

}
