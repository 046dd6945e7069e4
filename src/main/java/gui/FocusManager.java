/*
 * Keeps the screen's widgets in one shared list, tracks which one has focus and which one is being
 * edited, and turns each frame's key bit masks into focus moves, editing toggles or forwarded key
 * calls. Focus moves wrap around the list and skip invisible widgets, and each focus change
 * recomputes the static scrollOffset that widgets add to their y when painting. Callers set the
 * visible top and bottom before handleKeys, since the more-above and more-below flags it refreshes
 * compare against them.
 */
package gui;

import java.util.Vector;

public final class FocusManager extends Vector {
    /**
     * Created on the first getInstance call; every Widget grabs it through its manager field at
     * construction.
     */
    private static FocusManager instance;
	
	private Widget focusedItem;
	/**
	 * Set only through setEditingItem, which clears the focused and editing flags of the widget it
	 * replaces.
	 */
	private Widget editingItem;

    // subtracted from the y of each newly added widget
    int baseOffset = 0;
	
	/**
	 * Set by updateScroll to zero or a negative shift, and shared by every widget that adds it to
	 * its y when painting.
	 */
	public static int scrollOffset = 0;
	
	private boolean hasMoreAbove = false;
	private boolean hasMoreBelow = false;
	
	private int visibleTop = 0;
	private int visibleBottom = 0;
	
	private FocusManager() {	
	} // constructor
	
	public static FocusManager getInstance() {
		if (instance == null) instance = new FocusManager();
		return instance;
	} // getInstance
	
	/**
	 * Four stages run each call: forward the listed down bits to a focused or selected widget,
	 * handle the 2 and 0x40 bits for an editing or active widget, otherwise move focus on those
	 * bits, then toggle editing and focus on the 0x100 bit.
	 */
	public final void handleKeys(int downKeysMask, int upKeysMask) {
		// keys that go straight to the focused or selected widget
		if ((focusedItem != null)
			&& (focusedItem.isFocused() || focusedItem.isSelected())
			&& (   ((downKeysMask & 0x20000) != 0)
				|| ((downKeysMask & 0x40000) != 0)
				|| ((downKeysMask & 0x80000) != 0)
				|| ((downKeysMask & 0x100000) != 0)
				|| ((downKeysMask & 0x200000) != 0)
				|| ((downKeysMask & 0x400000) != 0)
				|| ((downKeysMask & 0x800000) != 0)
				|| ((downKeysMask & 0x1000000) != 0)
				|| ((downKeysMask & 0x2000000) != 0)
				|| ((downKeysMask & 0x10000) != 0)
				|| ((downKeysMask & 0x100) != 0)
				|| ((downKeysMask & 4) != 0)
				|| ((downKeysMask & 0x20) != 0)
				|| ((downKeysMask & 8) != 0)
				|| ((downKeysMask & 0x400) != 0)
				|| ((downKeysMask & 0x40000000) != 0)
				|| ((downKeysMask & 0x20000000) != 0)
				|| ((downKeysMask & 0x80000000) != 0)))
		{
			// A widget that is also editing or active can get a second handleKeys call in the same
			// frame from the stage below.
			focusedItem.handleKeys(downKeysMask, upKeysMask);
		}
		if ((focusedItem != null)
			&& ((focusedItem.isEditing() || focusedItem.isActive())))
		{
		    // This executes per frame while editing or active
			if ((((downKeysMask & 2) != 0)
						&& ((downKeysMask & 0x40000) == 0))
				|| (((upKeysMask & 2) != 0)
						&& ((upKeysMask & 0x40000) == 0)))
			{
				focusedItem.handleKeys(downKeysMask, upKeysMask);
				// Move to the previous widget if the key is pushed down
				if  ( ((downKeysMask & 2) != 0) ) {
					// A locked widget keeps focus; CheckGroup, for one, locks itself while its
					// selected row stays in range.
					if( ! focusedItem.isLocked() ) {
						if (focusedItem.isActive()) {
							focusPrevious();
						} // if isActive
					} // if NOT locked
				}
				updateScroll();
			}
			else if ((((downKeysMask & 0x40) != 0)
						&& ((downKeysMask & 0x1000000) == 0))
					|| (((upKeysMask & 0x40) != 0)
						&& ((upKeysMask & 0x1000000) == 0)))
			{
				focusedItem.handleKeys(downKeysMask, upKeysMask);
				// Move to the next widget if the key is pushed down
				if ( ((downKeysMask & 0x40) != 0) ){
					if( ! focusedItem.isLocked() )
					{
						if (focusedItem.isActive() ) {
							focusNext();
						} // if isActive
					} // if NOT locked
				} // Key Down
				updateScroll();
			} // if
		}
		else if ((focusedItem != null)
			&& !focusedItem.isEditing()
			&& ((downKeysMask & 0x40000) == 0)
			&& ((downKeysMask & 0x100000) == 0)
			&& ((downKeysMask & 0x400000) == 0)
			&& ((downKeysMask & 0x1000000) == 0))
		{
			// Reached only when the focused widget is neither editing nor active, and skipped if
			// any of the four excluded down bits is set.
			if (((downKeysMask & 2) != 0  ) )
			{
				focusPrevious();
				updateScroll();
			}
			else if (((downKeysMask & 0x40) != 0  ) )
			{
				focusNext();
				updateScroll();
			} // if
		} // if NOT EDITING
		
		if (((downKeysMask & 0x100) != 0)
			&& ((downKeysMask & 0x200000) == 0))
		{
			// Editing is toggled before focus, so one press can both start editing and change the
			// focused flag.
			if ( (focusedItem != null) && (!focusedItem.isEditing() && !focusedItem.isActive()) && (focusedItem.isMarked()) ) {
				focusedItem.setEditing(true);
			} // if
			else if ( (focusedItem != null) && (focusedItem.isEditing()) && (!focusedItem.isActive()) ) {
				focusedItem.setEditing(false);
			} // else if
			
			// Widget.enabled defaults to false, so a widget that never calls setEnabled(true) is
			// not focused here.
			if ((focusedItem != null) && !focusedItem.isFocused() && !focusedItem.isSelected() && focusedItem.isEnabled()) {
				focusedItem.setFocused(true);
			} else if ((focusedItem != null) && focusedItem.isFocused() && !focusedItem.isSelected()) {
				focusedItem.setFocused(false);
			} // if
		} // if
		// Top checks only the first element, bottom the lowest visible one; both flags are false
		// on an empty list.
		hasMoreAbove = ((computeContentTop() < visibleTop) && (size() > 0));
		hasMoreBelow = ((computeContentBottom() > visibleBottom) && (size() > 0));
	} // handleKeys
	
	public final void setFocusedItem(Widget item) {
		if (item != null) {
			// Widgets not in the list and the already focused widget are ignored; a null argument
			// clears focus but leaves editingItem as it is.
			if (indexOf(item) > -1 && focusedItem != item) {
				focusedItem = item;
				updateScroll();
				if (focusedItem.isSelected()) {
					setEditingItem(focusedItem);
				} else {
					setEditingItem(null);
				} // if
			} // if
		} else {
			focusedItem = null;
		} // if
	} // setFocusedItem
	
	public final Widget getFocusedItem() {
		return focusedItem;
	} // getFocusedItem
	
	private void setEditingItem(Widget item) {
		if (editingItem != null) editingItem.setFocused(false);
		if (editingItem != null) editingItem.setEditing(false);
		if (item != null) {
			if (indexOf(item) > -1) {
				editingItem = item;
				editingItem.setFocused(true);
			}
		} else { 
			editingItem = null;
		}
	} // setEditingItem
	
	/**
	 * Wraps from the last element to the first, selects a Picker's first entry, and skips
	 * invisible widgets by calling itself again.
	 */
	private Widget focusNext() {
		if (focusedItem == null) {
			if (size() > 0) setFocusedItem((Widget) firstElement());
		} else {
			setFocusedItem((indexOf(focusedItem) + 1 < size()) ? (Widget) elementAt(indexOf(focusedItem) + 1) : (Widget) firstElement());
		}
		if (focusedItem instanceof Picker) {
			((Picker) focusedItem).setSelected(0);
		}
		if (!focusedItem.isVisible()) {
			focusNext();
		}
		return focusedItem;
	} // focusNext
	
	/**
	 * Mirror of focusNext: wraps from the first element to the last and selects a Picker's last
	 * entry.
	 */
	private Widget focusPrevious() {
		if (focusedItem == null) {
			if (size() > 0) setFocusedItem((Widget) lastElement());
		} else {
			setFocusedItem((indexOf(focusedItem) > 0) ? (Widget) elementAt(indexOf(focusedItem) - 1) : (Widget) lastElement());
		}
		if (focusedItem instanceof Picker) {
			((Picker) focusedItem).setSelected(((Picker) focusedItem).getCount() - 1);
		}
		if (!focusedItem.isVisible()) {
			focusPrevious();
		}
		return focusedItem;
	} // focusPrevious
	
	public final void addElement(Object obj) {
		// Duplicates are ignored, so the baseOffset shift is applied to a widget's y only once.
		if (!contains(obj)) {
			super.addElement(obj);
			((Widget)obj).setY(((Widget)obj).getY() - baseOffset);
		}
	}
	
	public final void removeAllElements() {
		super.removeAllElements();
		// Called before the fields are nulled so the old editing widget's focused and editing
		// flags get cleared.
		setEditingItem(null);
		focusedItem = null;
		editingItem = null;
		baseOffset = 0;
	}
	
	public final boolean removeElement(Object obj) {
		boolean result = super.removeElement(obj);
		if (obj == focusedItem) focusedItem = null;
		return result;
	}
	
	public final void removeElementAt(int index) {
		if (elementAt(index) == focusedItem) focusedItem = null;
		super.removeElementAt(index);
	}
	
	private void updateScroll() {
		if (focusedItem != null) {
			// Example: y 120 and height 30 give bottom 150, so scrollOffset becomes -10 and the
			// widget ends at 140; a bottom of 130 resets it to 0.
			int bottom = focusedItem.getY() + focusedItem.getHeight();
			if (bottom > 140) {
				scrollOffset = 140 - bottom;
			} else {
				scrollOffset = 0;
			} // if
		} // if
	} // updateScroll

	// The bottom edge of whole content
	private int computeContentBottom() {
		int newBottom = 0;
		if (size() > 0) {
			// Starts from element 0 even if it is invisible, then takes the visible widget with
			// the largest y; on ties the earlier one wins.
			Widget lowest_one = (Widget) elementAt(0);
			int maxY = lowest_one.getY();
			for (int i = 0; i < size(); i++) {
				Widget item = (Widget) elementAt(i);
				if (item.isVisible() && item.getY() > maxY) {
					maxY = item.getY();
					lowest_one = item;
				} // if
			} // for
			if (lowest_one != null) {
				// Labels report their own text height
				if (lowest_one instanceof Label) {
					newBottom = lowest_one.getY()
						 		  + ((Label) lowest_one).getLabelHeight();
				} // if
				else if (lowest_one instanceof CheckGroup) {
					newBottom = ((CheckGroup) lowest_one).measureItems();
				} // if
				else {
					newBottom = lowest_one.getY() + lowest_one.getHeight();
				} // else
				if (lowest_one.fixedPosition) newBottom += scrollOffset;
			} // if
		} // if size to check at all
		
		return newBottom;
	} // computeContentBottom
	
	private int computeContentTop() {
		int newTop = 0;
		if (size() > 0) {
			if (elementAt(0) != null) {
				// Uses only the first element's y, not the smallest y in the list; a
				// fixed-position first widget is shifted by scrollOffset.
				if( !((Widget) elementAt(0)).fixedPosition ) {
					newTop = ((Widget) elementAt(0)).getY();
				} // if
				else {
					newTop = ((Widget) elementAt(0)).getY() + scrollOffset;
				} // else
			} // if
		} // if
		
		return newTop;
	} // computeContentTop
	
	public final boolean hasMoreAbove() {
		return hasMoreAbove;
	} // hasMoreAbove
	
	public final boolean hasMoreBelow() {
		return hasMoreBelow;
	} // hasMoreBelow
	
	public final void setVisibleTop(int newVisibleTop) {
		visibleTop = newVisibleTop;
	}
	
	public final int getVisibleTop() {
		return visibleTop;
	}
	
	public final void setVisibleBottom(int newVisibleBottom) {
		visibleBottom = newVisibleBottom;
	}
	
	public final int getVisibleBottom() {
		return visibleBottom;
	}
}
