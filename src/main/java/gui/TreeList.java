package gui;

import app.Mabber20;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// this class makes up the contact list

public final class TreeList extends MenuList {
	static private int highlightColor = 0xffffff;
	private int topY;
	private RosterItem cursor = null;
	private int itemCount;
	private boolean limitReached = false;
	private long lastActionTime = 0;
	
	public TreeList(int x, int y, boolean fixedPosition) {
		super.x = x;
		super.y = y;
		this.topY = y;
		super.fixedPosition = fixedPosition;
		super.items = new Vector();
		updateHeight();
	}
	
	public final void handleKeys(int keyCode, int type) {
		if(cursor == null) {
			return;
		}
		
		if((keyCode & GameCanvas.UP_PRESSED) != 0 || (type & GameCanvas.UP_PRESSED) != 0) {
			// up
			if((type & GameCanvas.UP_PRESSED) != 0 && System.currentTimeMillis() - lastActionTime < 250) {
				return;
			}
			
			// A highlighted cursor is an item being carried, so up and down move it in the tree
			// instead of moving the selection.
			if(!cursor.isHighlighted()) {
				selectPrevious();
			} else {
				moveUp();
			}
			lastActionTime = System.currentTimeMillis();
			
		} else if((keyCode & GameCanvas.DOWN_PRESSED) != 0 || (type & GameCanvas.DOWN_PRESSED) != 0) {
			// down
			if((type & GameCanvas.DOWN_PRESSED) != 0 && System.currentTimeMillis() - lastActionTime < 250) {
				return;
			}

			if(!cursor.isHighlighted()) {
				selectNext();
			} else {
				moveDown();
			}
			lastActionTime = System.currentTimeMillis();
			
		} else if((keyCode & GameCanvas.LEFT_PRESSED) != 0) {
			// left
			cursor.collapse();
			cursor.setActive(true);
			
		} else if((keyCode & GameCanvas.RIGHT_PRESSED) != 0) {
			// right
			cursor.expand();
			cursor.setActive(false);
			
		} else if((keyCode & GameCanvas.FIRE_PRESSED) != 0) {
			// fire releases the item being moved
			if(cursor.isHighlighted()) {
				cursor.unhighlight();
			}
		} 
		else {
			// Other keys leave the tree alone, so the height is not recomputed.
			return;
		}

		updateHeight();
	}

	public final void paint(Graphics g) {
		int prevClipX = g.getClipX();
		int prevClipY = g.getClipY();
		int prevClipWidth = g.getClipWidth();
		int prevClipHeight = g.getClipHeight();
		RosterItem item;

		// Drawing is clipped to a 128-wide band from just above topY to the bottom of the visible
		// area. The clip is restored afterwards.
		g.setClip(0, topY - 2, 128, (FocusManager.getInstance()).getVisibleBottom() - topY + 2);

		int prevOffset = 0;
		if(!fixedPosition) {
			prevOffset = FocusManager.scrollOffset;
			FocusManager.scrollOffset = 0;
		}


		if(cursor != null) {
			// scroll so that the cursor stays inside the visible area
			if(cursor.y > (FocusManager.getInstance()).getVisibleBottom()) {
				y -= itemSpacing;
			} 
			else if(cursor.y < topY) {
				y += itemSpacing;
			}
			
			// relayout
			this.layoutItems();
			for(int i = 0; i < items.size(); i++) {
				item = (RosterItem)getItemAt(i);
				item.layoutChildren();
			}
			
			// highlight bar behind the cursor, then the items
			g.setColor(highlightColor);
			g.fillRect(0, cursor.y + FocusManager.scrollOffset - 2, 128, 12);

			for(int i = 0; i < items.size(); i++) {
				item = (RosterItem)getItemAt(i);
				item.paint(g);
			}
		}

		g.setClip(prevClipX, prevClipY, prevClipWidth, prevClipHeight);

		if(!fixedPosition) {
			FocusManager.scrollOffset = prevOffset;
		}
	}
	
	private void moveUp() {
		if(!cursor.isGroup()) {
			RosterItem parent = (RosterItem)cursor.getParentItem();
			RosterItem item = cursor;
			int index = cursor.getIndex();
			// Step the selection first, while the item is still in place. Only then remove it from
			// its old index.
			selectPrevious();
			parent.removeItemAt(index);

			if(parent.isActive() &&
			   (cursor.getParentItem() != this ||
			    cursor.getParentItem().getPreviousItem(cursor) != null)) {
				
				RosterItem row = cursor;
				boolean outsideParent = true;

				// Runs once. It climbs from the new cursor to the top level, and outsideParent
				// stays true unless the old parent is met as a strict ancestor.
				while(true) {
					while(row.getParentItem() != this) {
						row = (RosterItem)row.getParentItem();
						
						if(parent == row) {
							outsideParent = false;
							break;
						}
					}
					break; 
				}

				// collapse the old parent unless the cursor is still inside it
				if(outsideParent) {
					parent.collapse();
					
				}

			}
			
			// The carried item goes above a contact cursor, or at the end of another group after
			// expanding it. If the cursor is its own old parent, it goes to that group's previous
			// sibling, then into the grandparent, and at the very top it stays at index 0.
			if(!cursor.isGroup()) {				
				((RosterItem)cursor.getParentItem()).insertItem(item, cursor.getIndex());

			} 
			else if(cursor.isGroup()) {				
				if(cursor != parent) {
					// expand before entering the group from the down side
					if(!cursor.isExpanded()) {
						cursor.setActive(true);
						cursor.expand();
					}
					cursor.insertItem(item, cursor.getChildCount());

				} else {
					// entering a group without expanding the one below
					MenuList parentParent = cursor.getParentItem();

					if(parentParent.getPreviousItem(cursor) != null) {			
						cursor = (RosterItem)parentParent.getPreviousItem(cursor);

						if(!cursor.isGroup()) {
							cursor.getParentItem().insertItem(item, cursor.getIndex() + 1); 

						} 
						else {							
							if(!cursor.isExpanded()) { 
								cursor.setActive(true);
								cursor.expand();
							}
							cursor.insertItem(item, cursor.items.size());
						}						

					} else if(parentParent != this) {
						// going to the higher level
						parentParent.insertItem(item, cursor.getIndex());

					} else {
						// moving to top level of items
						cursor.insertItem(item, 0);
					}
				}
			}
			
			cursor = item;
			
		} 
		else {
			// for groups just check if they are not the first in the menu
			if(cursor.getParentItem() == this) {
				MenuList parentParent = cursor.getParentItem();

				if(parentParent.getPreviousItem(cursor) != null) {
					RosterItem item = cursor;
					int index = cursor.getIndex();

					parentParent.removeItemAt(index);
					parentParent.insertItem(item, index -1);
					cursor = item;
				}
			}
		}
	}
	
	private void moveDown() {
		if(!cursor.isGroup()) {			
			RosterItem prevParent; 

			RosterItem parent = (RosterItem)cursor.getParentItem();
			RosterItem item = cursor;
			int index = cursor.getIndex();

			// move the cursor to the next row
			selectNext();

			// removing the item from its old spot
			parent.removeItemAt(index);

			if(!cursor.isGroup()) {
				if(parent == cursor.getParentItem()) {
					// moving rows inside a group
					RosterItem parentParent = (RosterItem)cursor.getParentItem();

					// A cursor index of -1 appends the item at the group's visible count.
					if(cursor.getIndex() == -1) {
						parentParent.insertItem(item, parentParent.getVisibleCount());

					} else {
						parentParent.insertItem(item, cursor.getIndex() + 1);
					}
					cursor = item;
					
				} 
				else if(parent != cursor.getParentItem()) {
					// leaving behind a parent and going outside it
					prevParent = (RosterItem)item.getParentItem();
					if(prevParent.isActive()) {
						prevParent.collapse();
					}
					prevParent = (RosterItem)cursor.getParentItem();
					prevParent.insertItem(item, cursor.getIndex());
					cursor = item;
				}
				
			} 
			else if(cursor.isGroup()) {
				// moving into a group
				if(parent.isActive()) {
					RosterItem row = cursor;
					boolean outsideParent = true;

					while(true) {
						while(row.getParentItem() != this) {
							row = (RosterItem)row.getParentItem();
							
							if(parent == row) {
								outsideParent = false;
								break;
							}
						}
						break; 
					}

					// leaving the old parent ?
					if(outsideParent) {
						// collapse all the way to the top level item, then to the parent
						RosterItem ancestor = parent;
						
						// Every active ancestor up to the top level is collapsed before the old
						// parent itself.
						while(ancestor.getParentItem() != this) {
							ancestor = (RosterItem)ancestor.getParentItem();

							if(ancestor.isActive()) {
								ancestor.collapse();
							}
						}
						parent.collapse();
					}
				}

				// expand the target group before entering it
				if(!cursor.isExpanded()) {
					cursor.setActive(true);
					cursor.expand();
				}
								
				// insert as the first item of the group
				RosterItem row = cursor;
				cursor.insertItem(item, 0);
				cursor = item;
				// Re-set the parent link to the group just inserted into.
				cursor.setParentItem(row);
			}
			
		} 
		else {
			// a group not the last in the menu ?
			if(cursor.getParentItem() == this) {
				MenuList parentParent = cursor.getParentItem();

				if(parentParent.getNextItem(cursor) != null) {
					RosterItem item = cursor;
					int index = cursor.getIndex();

					parentParent.removeItemAt(index);
					parentParent.insertItem(item, index +1);
					cursor = item;
				}
			}
		}
	}
	
	private RosterItem selectPrevious() {
		// Locked while moving. Unlocked only when the cursor is already the first top-level item
		// and cannot move.
		setLocked(true);

		if(cursor.getIndex() == 0) {
			// current selection is already the first child of its parent
			if(cursor.getParentItem() != this) {
				// move up one level and finish
				cursor = (RosterItem)cursor.getParentItem();
			}
			else {
				setLocked(false);
			}
		} 
		else {
			
			// move to the last visible descendant of the previous sibling
			int index = cursor.getIndex() -1;
			RosterItem item = (RosterItem)cursor.getParentItem().getItemAt(index);
			lastDescendant(item);
		}

		return cursor;
	}
	
	/**
	 * Descends through expanded groups to their last child. Collapsed or empty groups are selected
	 * themselves.
	 */
	private RosterItem lastDescendant(RosterItem node){
		
		// move down if expanded
		if(node.isExpanded()){
			if(node.hasChildren()){
			
				// select the last item of the current branch
				RosterItem lastItem = (RosterItem)node.getLastItem();
				lastDescendant(lastItem);
			} 
			else {
			
				// expanded but empty, so just select it
				cursor = node;
			}
		} 
		else {
		
			// collapsed, so just select it
			cursor = node;
		}
		
		return cursor;
	}
	
	public final RosterItem selectNext() {
		
		setLocked(true);
		
		if(cursor.isExpanded()) {
			// grab the top item as the active one
			if(cursor.hasChildren()) {
				cursor = (RosterItem)cursor.getFirstItem();

			} 
			else {				
				selectNextSibling(); // search for the next item
			}
			
		} 
		else {
			selectNextSibling(); // search for the next item 
		}
		
		return cursor;
	}
	
	private void selectNextSibling() {
		RosterItem selection = cursor;
		MenuList parentNode = cursor.getParentItem();
		
		// move one position down
		cursor = (RosterItem)parentNode.getNextItem(cursor);
		
		// Climbs a level at a time, taking the item after each ancestor, until one is found or the
		// top is reached.
		while(true){
			if(parentNode == this){ 
				// finish since the whole hierarchy was traversed
				break;
			}
			if(cursor != null){ 
				
				// finish when found any item down there
				break;
			}
			// try the item after the parent, then climb one level
			cursor = (RosterItem)((RosterItem)parentNode).getParentItem().getNextItem(parentNode);
			parentNode = ((RosterItem)parentNode).getParentItem();
		}
		// restore to the last selected item
		if(cursor == null){
			cursor = selection;
			setLocked(false);
		}
	}

	public final void selectIndex(int index) {
		cursor = (RosterItem)getItemAt(index);
		if(cursor != null) {
			Mabber20.stringWidth(cursor.getDisplayName(), Mabber20.font);
		}
	}

	public final RosterItem getSelected() {
		return cursor;
	}

	private void selectItem(RosterItem item) {
		cursor = item;
		Mabber20.stringWidth(cursor.getDisplayName(), Mabber20.font);
	}

	public final void updateHeight() {
		RosterItem item;
		// Counts top-level rows plus the visible rows of expanded groups, less 2. Example: 3
		// groups, one expanded with 4 rows, spacing 12 gives (3+4)*12-2 = 82.
		height = items.size() * itemSpacing;
		
		for(int i = 0; i < items.size(); i++) {
			item = (RosterItem)getItemAt(i);

			if(item.isExpanded()) {
				height += item.getVisibleCount() * itemSpacing;
			}
		}

		height -= 2;
	}

	public final boolean removeItem(RosterItem item) {
		Vector default_group = this.findAll("Unsortiert");
		
		// A group is removed only when findAll matches the key "Unsortiert" more than once. Its
		// children move into that group, which is created if missing, and the selection goes to
		// the first top-level item.
		if(item.isGroup() && default_group != null && default_group.size() > 1) {
			if(super.removeItem(item)) {
				
				// move the contacts of the removed group into the default group
				if(item.items.size() >= 1) {
					RosterItem default_item = (RosterItem)this.findItemByKey("Unsortiert");
					if(default_item == null) {
						this.addFolder("Unsortiert", true);
					}

					RosterItem defaultGroup = findItemByName("Unsortiert");
					defaultGroup.addChildren(item.items);
				}

				selectItem((RosterItem)super.items.firstElement());
				return true;
			} 
		}
		else if(!item.isGroup()) {
			
			// move the cursor from the removed contact to a neighbour
			MenuList parent = item.getParentItem();
			RosterItem next = null;

			// The selection goes to the next sibling, else the previous one, else the parent.
			if(parent.getNextItem(item) != null) {
				next = (RosterItem)parent.getNextItem(item);

			} 
			else if(parent.getPreviousItem(item) != null) {
				next = (RosterItem)parent.getPreviousItem(item);
				
			} 
			else if(parent != item) { 
				next = (RosterItem)parent;
			}
			if(item == cursor) {
				selectItem(next);
			}
			
			// Frees one slot under the entry cap and clears the limit flag.
			itemCount--;
			limitReached = false;
			
			return item.getParentItem().removeItem(item);
		}
		
		return false;
	}

	public final int getCount() {
		return super.items.size();
	}
	
	private void layoutItems() {		
		RosterItem item;
		int currentRow, itemsGroup;

		currentRow = 0;
		for(int i = 0; i < items.size(); i++) {			
			item = (RosterItem)getItemAt(i);

			// count the rows of the expanded groups above this one
			if(i > 0) {
				// Rows above an item are its earlier siblings plus the visible rows of those that
				// are expanded. Example: item 2, group 0 expanded with 3 rows, spacing 12 gives
				// y+60.
				itemsGroup = item.getIndex();
				currentRow = 0;

				for(int j = 0; j < itemsGroup; j++) {
					RosterItem child = (RosterItem)getItemAt(j);

					if(child.isExpanded()) {
						currentRow += child.getVisibleCount();
					}
				}
			}
			item.setX(super.x);
			item.setY((super.y + currentRow * itemSpacing) + (i * itemSpacing));
		}
	}

	public final String[] getTitles() {
		String[] titles = new String[super.items.size()];
		
		for(int i = 0; i < super.items.size(); i++) {
			RosterItem item = (RosterItem)super.items.elementAt(i);
			titles[i] = item.getDisplayName();
		}
		
		return titles;
	}

	// collects the groups and their direct items whose key matches the given one
	public final Vector findAll(String title) {
		Vector result = new Vector();
		RosterItem groupItem = null;
		RosterItem leafItem = null;

		for(int i = 0; i < super.items.size(); i++) {
			groupItem = (RosterItem)super.items.elementAt(i);

			if(groupItem != null && groupItem.items != null) {
				for(int j = 0; j < groupItem.items.size(); j++) {
					leafItem = (RosterItem)groupItem.items.elementAt(j);

					if(leafItem != null && leafItem.getKey() != null && Mabber20.normalizeAddress(leafItem.getKey()).equals(Mabber20.normalizeAddress(title))) {
						result.addElement(leafItem);
					}
				}

				// picking a parent
				if(groupItem.getKey() != null) {
					if(Mabber20.normalizeAddress(groupItem.getKey()).equals(Mabber20.normalizeAddress(title))) {
						result.addElement(groupItem);
					}
				}
			}
		}
		
		return result;
	}
	
	/** selects the next item if it is a contact in the same group
     */
	public final void enterNext() {
		RosterItem nextItem;
		RosterItem parent = (RosterItem)cursor.getParentItem();
		
		// Moves only when the neighbour in the same parent is a contact. Groups and the group's
		// edges leave the cursor as it is.
		if(cursor.getIndex() +1 < parent.getChildCount()) {
			nextItem = (RosterItem)parent.getItemAt(cursor.getIndex() +1);
			// moving to the item with the same parent
			if(!nextItem.isGroup()) {
				selectNext();
			}
		}
	}
	
	/** selects the previous item if it is a contact in the same group
     */
	public final void enterPrevious() {
		RosterItem previousItem;
		MenuList parent = (RosterItem)cursor.getParentItem();
		
		if(cursor.getIndex() -1 >= 0) {
			previousItem = (RosterItem)parent.getItemAt(cursor.getIndex() -1);
			// moving to the item with the same parent
			if(!previousItem.isGroup()) {
				selectPrevious();
			}
		}
	}

	public static void setHighlightColor(int color) {
		highlightColor = color;
	}

	// searches in the whole tree
	public final Object findItemByKey(String jid) {
		RosterItem item;
		Object result;
		
		for(int i = 0; i < super.items.size(); i++) {
			item = (RosterItem)super.items.elementAt(i);

			if(item != null) {
				// A group's subtree is searched before the group's own key.
				if(item.isGroup()) {
					result = item.findItemByKey(jid);
					if(result != null) {
						
						return result;
					}
				}

				if(!Mabber20.normalizeAddress(item.getKey()).equals(Mabber20.normalizeAddress(jid))) {
					continue;
				}
				return item;
			}
		}
		
		return null;
	}

	// gathers the contacts of all groups
	public final Vector collectLeaves() {
		Vector leaves = new Vector();
		Vector sub_leaves = null;
		RosterItem parent = null;

		// collect all contacts from container items
		for(int i = 0; i < this.getCount(); i++) {
			parent = (RosterItem)super.items.elementAt(i);

			sub_leaves = parent.getContacts();
			for(int j = 0; j < sub_leaves.size(); j++) {
				leaves.addElement(sub_leaves.elementAt(j));
			}
		}

		return leaves;
	}
	
	public final boolean isLimitReached() {
		return limitReached;
	}
	
	/** adds a top-level group
     */
	public final RosterItem addFolder(String title, boolean isGroup) {

		// only adds when the flag is set
		if(isGroup) {
			if(title == null) {
				title = "";
			}
		
			// add a top-level item
			RosterItem treeGroup = new RosterItem(title, title, this, isGroup, this.fixedPosition, null);
			super.addItem(treeGroup);

			// move the position indicator to the top level
			this.selectIndex(0);
			
			// apply new dimensions and positions to all children
			updateHeight();
			layoutItems();
			return treeGroup;
		}
		else {
			return null;
		}
	}

	/** adds a leaf item to a group
     */
	public final RosterItem addEntry(RosterItem group, String title, String jid, boolean isGroup, jabber.datablocks.RosterItem roster) {
		if(group.isGroup()) {
			
			// Capped at 150 entries. Beyond that nothing is added, null is returned and
			// limitReached is set. A non-group target returns null without setting it.
			if(itemCount < 150) {
				itemCount++;
				
				if(title == null) {
					title = "";
				}

				RosterItem treeItem = new RosterItem(title, jid, group, isGroup, this.fixedPosition, roster);
				group.addItem(treeItem);
				
				// move the position indicator to the group
				this.selectIndex(group.getIndex());

				// apply new dimensions and positions to all children
				updateHeight();
				layoutItems();
				return treeItem; 

			}
			else {
				limitReached = true;
			}
		}
		
		return null;
	}	
}
