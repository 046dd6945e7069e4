package gui;

import app.Mabber20;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The navigation methods cast entries to MenuList, while the find and add methods cast them to
 * RosterItem.
 */
public abstract class MenuList extends Widget {
	// item list of contacts/roster items
	protected java.util.Vector items;
	protected int itemSpacing = 12;
	
	protected MenuList parent                            = null;
	
	private boolean listActive                            = false;

	public final MenuList getFirstItem() {
		if ((items == null) || (items.size() <= 0)) return null;

        return (MenuList) items.firstElement();
	} // getFirstItem

	public final MenuList getLastItem() {
		if ((items == null) || (items.size() <= 0)) return null;

        return (MenuList) items.lastElement();
	} // getLastItem

	/**
	 * Returns null for an unknown item and for the last one.
	 */
	public final MenuList getNextItem(MenuList item) {
		if ((items == null) || (item == null)) return null;

		int index = items.indexOf(item);

		if( index <= -1 ) return null;
        if (index >= items.size() - 1) return null;

        return (MenuList) items.elementAt(index + 1);
	} // getNextItem

	public final MenuList getPreviousItem(MenuList item) {
		if ((items == null) || (item == null)) return null;

		int index = items.indexOf(item);

		// Also covers a missing item, since indexOf then gives -1.
		if (index <= 0) return null;

		return (MenuList) items.elementAt(index - 1);
	} // getPreviousItem

	/**
	 * An index out of range throws from Vector.
	 */
	public final Object getItemAt(int index) {
		if (items != null) {
				return items.elementAt(index);
		} // if item != null
		return null;
	} // getItemAt


	/**
	 * Find RosterItem object by JID
	 *
	 * @param jid jid to search for
	 * @return found RosterItem instance
	 */
	public Object findItemByKey(String jid) {
		// Compares normalized keys, skips items without a key, and returns the first match.
		if (jid != null) {
			if (items != null) {
					RosterItem item;
					for (int i = 0; i < items.size(); i++) {
						item = (RosterItem) items.elementAt(i);
						if (item.getKey() != null) {
							if (Mabber20.normalizeAddress(item.getKey()).equals(Mabber20.normalizeAddress(jid))) {
								return item;
							}
						}
					} // for all items
			} // if items != null
		} // if jid != null
		return null;
	} // findItemByKey

	/**
	 * Find RosterItem object by DisplayName
	 *
	 * @param name to search for
	 * @return found RosterItem instance
	 */
	public final RosterItem findItemByName(String name) {
		if (items != null) {
			Enumeration e = items.elements();
			RosterItem item;
			while (e.hasMoreElements()) {
				item = (RosterItem) e.nextElement();

				// Exact, case-sensitive match.
				if (item.getDisplayName().compareTo(name) == 0)
				{
					return item; // found!
				}
			} // while more elements
		} // if items != null
        return null;
	} // findItemByName

	/**
	* Adds an item.
	*
	* @return the added item, or null if there is no item list.
	*/

	public RosterItem addItem(RosterItem it){
	    // Unlike insertItem, this does not call setParentItem.
	    if (items != null) {
				items.addElement(it);
				return it;
			}
        return null;
	}

	public void insertItem(RosterItem it,int pos){
	    if (it!=null && items != null){
			items.insertElementAt(it,pos);
			it.setParentItem(this);
	    }
	}

	public boolean removeItem(RosterItem it){
		if (items != null)
			return items.removeElement(it);
		else return false;
	}

	public void removeItemAt(int pos){
		if (items != null)
			items.removeElementAt(pos);
	}


	public final void setListActive(boolean active) { this.listActive = active; }
	public final boolean isListActive()             { return listActive; }

	public final Vector getItems() {
		return items;
	} // getItems
}
