/*
 * Holds the position, size and state flags that FocusManager reads and sets on each screen widget;
 * subclasses override paint, tick and handleKeys, which by default draw only the focus frame or do
 * nothing.
 */
package gui;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	protected int x;
	protected int y;
	protected int width;
	protected int height;

	protected boolean visible      = true;
	protected int index            = -1;
	/**
	 * Taken from the singleton at construction, so every widget shares the same manager.
	 */
	protected FocusManager manager = FocusManager.getInstance();

    /**
     * Left at Java's default false; FocusManager gives focus on the 0x100 bit only to enabled
     * widgets.
     */
    protected boolean enabled;
	protected boolean marked       = false;
	protected boolean focused      = false;
	protected boolean editing      = false;
	protected boolean selected     = false;
	protected boolean active       = false;
	protected boolean locked       = false;
	
	/**
	 * When true, FocusManager shifts this widget's content edges by scrollOffset.
	 */
	protected boolean fixedPosition;
	
	public void handleKeys(int downKeysMask, int upKeysMask) {	
	} // handleKeys
	
	public void tick() {
	} // tick
	
	public void paint(Graphics g) {
		paintFocus(g);
	} // paint
	
	/**
	 * Green frame when the focused flag is set, blue when the widget is only the manager's focused
	 * item, otherwise nothing. Example: x 10 and width 20 draw from x 8 with width 22, always
	 * shifted by scrollOffset.
	 */
	public final void paintFocus(Graphics g) {
		if (focused) {
			g.setColor(0, 255, 0);
		} else if (manager.getFocusedItem() == this) {
			g.setColor(0, 0, 255);
		} else {
			return;
		} // if
		g.drawRect(x - 2, y - 2 + FocusManager.scrollOffset, width + 2, height + 2);
	} // paintFocus
	
	public final int getX() {
		return x;
	}
	
	public final void setX(int newX) {
		x = newX;
	}
	
	public final int getY() {
		return y;
	}
	
	public final void setY(int newY) {
		y = newY;
	}
	
	public int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}
	
	public final boolean isVisible() {
		return visible;
	}
	
	public final void setVisible(boolean newVisible) {
		visible = newVisible;
	}
	
	public final boolean isFocused() {
		return focused;
	}
	
	public void setFocused(boolean newFocused) {
		focused = newFocused;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean newEnabled) {
		enabled = newEnabled;
	}
	
	public final boolean isSelected() {
		return selected;
	}
	
	public final void setSelected(boolean newSelected) {
		selected = newSelected;
	}
	
	public final boolean isLocked() {
		return locked;
	}
	
	public final void setLocked(boolean newLocked) {
		locked = newLocked;
	}
	
	public final boolean isEditing() {
		return editing;
	}
	
	public final void setEditing(boolean newEditing) {
		editing = newEditing;
	}
	
	public final boolean isActive() {
		return active;
	}
	
	public final void setActive(boolean newActive) {
		active = newActive;
	}
	
	public final boolean isMarked() {
		return marked;
	}

	public final void setMarked(boolean m) {
		marked = m;
	}
} // Widget
