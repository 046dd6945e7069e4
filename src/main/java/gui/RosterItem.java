/*
 * Builds one node of the roster tree, either a group whose children are held in items or a contact
 * backed by jabber.datablocks.RosterItem data. Each change to the children, the expansion or the
 * presence calls updateIcon, because a group's icon depends on its expansion, its child count and
 * whether any child is online. The name is turned into glyphs and cut to 73 px with trailing dots.
 * paint draws the node and, when it is expanded, each child in turn. layoutChildren stacks the
 * children one row apart, leaving room for the rows of expanded siblings above them.
 */
package gui;

import app.Mabber20;

import jabber.datablocks.RosterNote;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RosterItem extends MenuList {
	private String nickname;
	private int nameChars[];
	private boolean expanded;
	private boolean isGroup;
	private boolean highlighted = false;
	private boolean flagged = false;
	private String jid;
	private Image statusIcon = null;
	private Image messageIcon = null;
	/**
	 * Static, so the value is shared by all items; paint and layoutChildren overwrite it with the
	 * width of the last status icon they saw.
	 */
	protected static int iconWidth = 5;
	protected static int iconGap = 5;
	private RosterNote note;
	
	private jabber.datablocks.RosterItem contactData;
	
	public RosterItem(String nickname, String jid, MenuList parent, boolean isGroup, boolean absolute, jabber.datablocks.RosterItem data) {
		this.parent = parent;
		this.contactData = data;
		
		this.x = 0;
		this.y = 10;
		
		this.items = new Vector();
		this.nickname = nickname;
		this.jid = jid;
		
		this.nameChars = Mabber20.loadGlyphs(this.nickname, false);
		truncateName();
		
		this.isGroup = isGroup;
		this.expanded = false;
		this.setEnabled(true);
		this.updateIcon();
		
		this.fixedPosition = absolute;
	}
	
	private void truncateName() {
		if (nameChars != null) {
			// Glyphs are removed from the end and marked -1 until the measured prefix fits 73 px;
			// a one-glyph name is never cut.
			int len = nameChars.length-1;
			while ((len > 0) && 
				   (Mabber20.measureGlyphs(nameChars, 0, len, Mabber20.font) > 73))
			{ 
				nameChars[len--] = -1;
			}
			// wenn abgeschnitten
			if (len < nameChars.length-1) {
				for (int i=len; ((i > len-3) && (i>0)); i--) {
					nameChars[i] = Mabber20.loadGlyphs(".", false)[0];
				}
			}
		}
	}
	
	public final void paint(Graphics g) {
		// items that are not fixed are drawn without the global scroll offset
		int offY = 0;
		if (!this.fixedPosition) {
			offY = FocusManager.scrollOffset;
			// Children painted below also see the offset as zero, so it is restored only after
			// they are drawn; later widgets then get the original value.
			FocusManager.scrollOffset = 0;
		}
		
		if (statusIcon != null) {
			if (this.isGroup())
				g.drawImage(statusIcon, this.x, this.y+FocusManager.scrollOffset, Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(statusIcon, this.x, this.y+(this.itemSpacing/2-statusIcon.getHeight()/2-2)+FocusManager.scrollOffset, Graphics.TOP | Graphics.LEFT);
			iconWidth = statusIcon.getWidth();
		}
		
		// The name sits to the right of the status icon and the gap, raised 3 px.
		Mabber20.drawGlyphs(g, new int[][] {nameChars}, this.x+iconWidth+iconGap, this.y+FocusManager.scrollOffset-3, this.width-2*iconGap, Graphics.TOP | Graphics.LEFT, Mabber20.font);
        
		// Nachrichten-Icon
		if (flagged && (messageIcon != null)) {
			// The message icon is drawn 14 px left of the item, at the same height as a contact's
			// status icon.
			g.drawImage(messageIcon, this.x-14, this.y+(this.itemSpacing/2-statusIcon.getHeight()/2-2)+FocusManager.scrollOffset, Graphics.TOP | Graphics.LEFT);
		}
		
		if (this.expanded) {
			for (int i = 0; i < this.items.size(); i++) {
				((RosterItem) this.getItemAt(i)).paint(g);
			}
		}
		
		if (!this.fixedPosition)
			FocusManager.scrollOffset = offY;
	}
	
	private void updateIcon() {
		if (isGroup) {
			if (!expanded) {
				// When the group is collapsed, getVisibleCount returns items.size(), so 0 here
				// means the group has no children.
				if (this.getVisibleCount() == 0)
					statusIcon = Mabber20.loadImage("/GrpClsdEmpty.png");
				else if (this.hasOnlineChild()) // mind. ein kint online
					statusIcon = Mabber20.loadImage("/GrpClsdOn.png");
				else
					statusIcon = Mabber20.loadImage("/GrpClsdOff.png");
			} else {
				if (this.getVisibleCount() == 0)
					statusIcon = Mabber20.loadImage("/GrpOpnEmpty.png");
				else if (this.hasOnlineChild()) // mind. ein kind online
					statusIcon = Mabber20.loadImage("/GrpOpnOn.png");
				else
					statusIcon = Mabber20.loadImage("/GrpOpnOff.png");
			}
		} else {
			// For contacts, presence codes other than the seven mapped below, including -1 when
			// there is no contact data, leave the previous status icon in place.
			messageIcon = Mabber20.loadImage("/message.png");
			
			switch (getPresence()) {
			case 0:
				statusIcon = Mabber20.loadImage("/presence_online.png");
				break;
				
			case 1:
				statusIcon = Mabber20.loadImage("/presence_talky.png");
				break;
				
			case 4:
				statusIcon = Mabber20.loadImage("/presence_dnd.png");
				break;
				
			case 3:
				statusIcon = Mabber20.loadImage("/presence_extaway.png");
				break;
				
			case 2:
				statusIcon = Mabber20.loadImage("/presence_afk.png");
				break;
				
			case 6: // awaiting auth
				statusIcon = Mabber20.loadImage("/presence_awaitauth.png");
				break;
				
			case 5:
				statusIcon = Mabber20.loadImage("/presence_offline.png");
				break;
			}
		}
	}
	
	/**
	 * Only direct children are checked; codes 0 and 1 count as online.
	 */
	private boolean hasOnlineChild() {
		if (isGroup)
			for (int i=0; i<items.size(); i++) {
				int presence = ((RosterItem)getItemAt(i)).getPresence();
				if ((presence >= 0) && (presence <= 1)) return true;
			}
		return false;
	}
	
	public final int getIndex() {
		return this.getParentItem().items.indexOf(this);
	}
	
	public final int getChildCount() {
		if (this.items != null)
			return this.items.size();
		else
			return 0;
	}

	/**
	 * Returns the number of child rows shown under this item. Example: an expanded group with 3
	 * children, one of them expanded with 2 children, gives 2 + 3 = 5. A collapsed group still
	 * returns its child count, so callers check isExpanded first.
	 */
	public final int getVisibleCount() {
		int count = 0;
		if (expanded) {
			for (int i = 0; i < items.size(); i++) {
				RosterItem item = (RosterItem) getItemAt(i);
				if (item.isExpanded())
					count+=item.getVisibleCount();
			}
		}

		return count + items.size();
	}
	
	public final boolean hasChildren() {
		if (this.items.size() > 0)
			return true;
		else
			return false;
	}
	
	public final MenuList getParentItem() {
		return this.parent;
	}
	
	public final void setParentItem(MenuList parent) {
		this.parent = parent;
	}
	
	public final boolean isExpanded() {
		return this.expanded;
	}

	public final void expand() {
		if (this.isGroup) {
			this.expanded = true;
			this.updateIcon();
		}
	}
	
	public final void collapse() {
		if (this.isGroup) {
			this.expanded = false;
			this.updateIcon();
		}
	}	
	
	public final boolean isGroup() {
		return this.isGroup;
	}

	public final boolean isHighlighted() {
		return highlighted;
	}

	public final void highlight() {
		this.highlighted = true;
		// The highlight colour is global in TreeList, so it follows the item that was highlighted
		// or unhighlighted last.
		TreeList.setHighlightColor(0x899fbd);
	}	
	
	public final void unhighlight() {
		this.highlighted = false;
		TreeList.setHighlightColor(0xffffff);
	}

	public final String getDisplayName() {
		return (contactData != null) ? contactData.getName() : nickname;
	}

	/**
	 * A group rename moves each child contact from the old group name to the new one. It reads
	 * this.nickname before it is overwritten below, so that order must stay.
	 */
	public final void setNickname(String nickname) {
		if (isGroup()) {
			if (items != null)
				for (int i=0; i<items.size(); i++) {
					jabber.datablocks.RosterItem item = ((RosterItem)items.elementAt(i)).getContactData();
					if (item != null) {
						item.removeGroup(this.nickname);
						item.addGroup(nickname);
					}
				}
		} else if (!isGroup() && (contactData != null)) {
				contactData.setName(nickname);
		}
		this.nickname = nickname;
		this.nameChars = Mabber20.loadGlyphs(this.nickname, false);
		truncateName();
	}
	
	public final String getKey() {
		// Contacts are keyed by the jid of their contact data, not by the jid field; groups are
		// keyed by their name.
		if (!isGroup())
			return (contactData != null) ? contactData.getJid() : null;
		else
			return this.nickname;
	}
	
	/**
	 * Each child is reparented and appended directly, and the icon is updated once after all of
	 * them.
	 */
	public final void addChildren(Vector items) {
		Enumeration e = items.elements();
		while (e.hasMoreElements()) {
			RosterItem child = (RosterItem)e.nextElement();
			child.setParentItem(this);
			this.items.addElement(child);
		}	
		this.updateIcon();
	}
	
	public final RosterItem addItem(RosterItem i) {
		super.addItem(i);
		this.updateIcon();
		return i;
	}
	
	public final void insertItem(RosterItem i, int pos) {
		super.insertItem(i, pos);
		this.updateIcon();
	}
	
	public final boolean removeItem(RosterItem i) {
		boolean found = super.removeItem(i);
		this.updateIcon();
		return found;
	}
	
	public final void removeItemAt(int index) {
		super.removeItemAt(index);
		this.updateIcon();
	}

	
	/**
	 * Children are indented by the icon width plus the gap. Each row is one itemSpacing below the
	 * previous one, plus the visible rows of any expanded earlier sibling. Example: y 10, spacing
	 * 20, first child expanded with 2 rows, so the second child gets 10 + 2*20 + 2*20 = 90.
	 */
	public final void layoutChildren() {
		int offset = 0;

		if (statusIcon != null)
			iconWidth = statusIcon.getWidth();

		if (parent != null)
			this.x = parent.getX();

		for (int i = 0; i < items.size(); i++) {
			RosterItem item = (RosterItem) getItemAt(i);

			if (i > 0) {
				RosterItem prevItem = (RosterItem) getItemAt(i - 1);
				if (prevItem.isExpanded())
					offset += prevItem.getVisibleCount();
			}

			item.setX(this.x + iconWidth + iconGap);
			item.setY(this.y + (offset * itemSpacing) + ((i + 1) * itemSpacing));	
		}
	}

	public final int getPresence() {
		return (contactData != null) ? contactData.getStatus() : -1;
	}
	
	public final void setPresence(int status) {
		if (contactData != null) {
			contactData.setStatus(status);
			this.updateIcon();
			
			// The parent group's icon depends on whether its children are online, so it is
			// refreshed too.
			if ((parent!=null) && (parent instanceof RosterItem)) {
				((RosterItem) parent).updateIcon();
			}
			
			// With subscription "none" or "from" no presence is received from the contact, so any
			// stored status text is cleared.
			if (contactData.getSubscription().equals("none") ||
				contactData.getSubscription().equals("from")) 
				this.setStatusText("");
		}
	}
	
	public final jabber.datablocks.RosterItem getContactData() {
		return contactData;
	}
	
	public final void setContactData(jabber.datablocks.RosterItem contactData) {
		this.contactData = contactData;
		if (this.contactData != null) {
			setNickname(this.contactData.getName());
		}
	}
	
	public final String getJid() {
		return jid;
	}	
	
	public final void setStatusText(String statusText) {
		if (contactData != null)
			contactData.setStatusText(statusText);
	}
	
	public final String getStatusText() {
		return this.contactData.getStatusText();
	}

	public final RosterNote getNote() {
		return this.note;
	}

	public final void setNote(RosterNote note) {
		// A null argument is ignored, so the note cannot be cleared through this method.
		if (note != null)
			this.note = note;
	}
	
	/**
	 * Collects all contacts depth-first, descending into nested groups; the group nodes themselves
	 * are left out.
	 */
	public final Vector getContacts() { 
		Vector result = new Vector();
		for (int i = 0; i < this.getChildCount(); i++) {
			RosterItem item = (RosterItem) this.getItemAt(i);
			if (item.isGroup()) {
				Vector sub = item.getContacts();
				for (int j = 0; j < sub.size(); j++)
					result.addElement(sub.elementAt(j));
			} else {
				result.addElement(item);
			}
		}
		return result;
	}
	
	public final boolean isFlagged() {
		return flagged;
	}

	public final void setFlagged(boolean b) {
		flagged = b;
	}

	public final String getPresenceIconPath() {
		switch (getPresence()) {
		case 0:
			return "/presence_online.png";
			
		case 1:
			return "/presence_talky.png";
			
		case 4:
			return "/presence_dnd.png";
			
		case 3:
			return "/presence_extaway.png";
			
		case 2:
			return "/presence_afk.png";
			
		case 6: // awaiting auth
			return "/presence_awaitauth.png";
			
		case 5:
			return "/presence_offline.png";
		}
		// Unmapped codes, including -1 when there is no contact data, fall back to the
		// awaiting-auth icon.
		return "/presence_awaitauth.png";
	}
}
