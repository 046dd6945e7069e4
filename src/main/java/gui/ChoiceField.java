package gui;

import app.Mabber20;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/*
combined dropdown/text entry. depending on the mode, the value is picked
from a dropdown list (mode 0) or can also be typed in (mode 1).

the items are passed to the constructor as one string, separated by a
delimiting character.

*/

public final class ChoiceField extends Widget {
	// internal vars
	private int mode;
	private Picker list;
	private int selectedIndex = 0;
	private Label label;
	private Image arrowIcon;
	private int arrowY;
	private String title;
	private String[] items;
	private int visibleRows = 0;


	// init the list
	public ChoiceField(String items, char listDelim, String title, int x, int y, int width, int height, int selected, int visibleRows, int mode, boolean fixedPosition) {
		this.title = title;

		// set dimensions
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.mode = mode;
		this.fixedPosition = fixedPosition;
		this.visibleRows = visibleRows;

		// parse list of options
		String[] l_items = {""};
		int length = 0;
		if(items != null) {
			l_items = Mabber20.split(items, listDelim);
			this.items = l_items;
			length = l_items.length;

		}
		else {
			// Without items no picker is created and no arrow is drawn. The label gets 12 extra
			// pixels of width instead.
			this.width += 12;
		}

		// selected one of the items?
		this.selectedIndex = selected;
		// Clamp the initial selection into the item range.
		if(selectedIndex >= l_items.length) {
			selectedIndex = l_items.length - 1;

		}
		else if(selectedIndex < 0) {
			selectedIndex = 0;
		}

		// create the label, editable in mode 1
		if(mode == 0) {
			label = new Label(this.title, l_items[selectedIndex], this.x, y, Graphics.TOP | Graphics.LEFT, this.width, height, true, false, false, 0, fixedPosition);
		} 
		else {
			label = new Label(this.title, l_items[selectedIndex], this.x, y, Graphics.TOP | Graphics.LEFT, this.width, height, true, true, false, 0, fixedPosition);
		}
		arrowIcon = Mabber20.loadImage("/selbxbtn.png");
		arrowY = y - 1;

		// compensate the label if title is present
		if(title != null) {
			// With a title, the arrow and the picker below it start under the title line.
			arrowY = y + Mabber20.fontHeight(Mabber20.font) + label.getTitleSpacing() + 1;
		}

		// when list of options was specified, create the picker
		if(items != null) {
			list = new Picker(null, null, items, listDelim, null, new int[] {255, 255, 255}, 0, length, visibleRows, length, selectedIndex, this.x, arrowY + arrowIcon.getHeight() + 1, this.x + 5, arrowY + arrowIcon.getHeight() +2, 15, 0, 0, 1, fixedPosition, false, null, -1);
			list.setMarked(true);

			setActive(true);
			// update dimensions		
			this.width = Math.max(label.getWidth(), list.getWidth());
			this.height = list.getHeight() + label.getHeight();
		}

		setSelected(true);
	}

	public final void handleKeys(int keyCode, int type) {
		if(!isVisible()) {
			return;
		}

		// In mode 1, while text input is active, every key goes to the label and the list is not
		// touched.
		if((list != null) && (mode == 1) && (Label.isInputActive())) {
			// text entry is active, let the label edit it
			label.handleKeys(keyCode, type);
			return;
		}

		// Fire toggles the list only when bit 0x200000 is clear. Otherwise the key falls through
		// to the open list or the label.
		if(list != null && ((keyCode & GameCanvas.FIRE_PRESSED) != 0) && ((keyCode & 0x200000) == 0)) {
			// open or close the list, taking over the chosen item on close
			if(list.isVisible()) {
				// Read the picked entry before the list is hidden. The visible, focused and
				// editing flags are flipped together and must stay in step.
				label.setText(list.getCurrentLabel());
			}

			list.setVisible(!list.isVisible());
			list.setFocused(!list.isFocused());
			list.setEditing(!list.isEditing());

			// lock changes during editing
			if(list.isVisible()) {
				setLocked(true);

			}
			else {
				setLocked(false);

			}
			return;
		}

		if(list != null && list.isVisible()) {
			list.handleKeys(keyCode, type);

		}
		else if(mode == 1) {
			// send to the label
			label.handleKeys(keyCode, type);
		}
	}

	public final void tick() {
		if(label != null) {
			label.tick();
		}
	}

	// paint the label, the dropdown arrow and the open list with its scrollbar
	public final void paint(Graphics g) {
		int prevOffset = 0;
		// While painting, FocusManager.scrollOffset is forced to 0 and restored at the end, so
		// every draw here, including the label's and list's own, sees offset 0.
		if(!fixedPosition) {
			prevOffset = FocusManager.scrollOffset;
			FocusManager.scrollOffset = 0;
		}

		if(isVisible()) {
			if(list != null) {
				g.drawImage(arrowIcon, x + label.getWidth(), arrowY + FocusManager.scrollOffset + 1, Graphics.TOP | Graphics.LEFT);
			}

			// paint the label
			label.paint(g);

			// paint the list
			if(list != null) {
				list.paint(g);
			}

			// Scrollbar, drawn only while the list is open and holds more items than visibleRows.
			// Values are kept in hundredths. Example: height 60, 20 items gives area 300, raised
			// to 400; selection 5 gives value 20 and thumbHeight 5.
			if(list != null && items != null && visibleRows < items.length && list.isVisible()) {
				int area = list.getHeight() * 100 / list.getCount();
				if(area < 400) {
					area = 400;
				}
				int value = list.getSelected() * area;
				value /= 100;
				int thumbHeight = area / 100 + 1;
				// Pins the thumb to the bottom so it never runs past the list's height; value
				// becomes height minus thumbHeight.
				if(value + thumbHeight > list.getHeight()) {
					value += list.getHeight() - value - thumbHeight;
				}

				g.setColor(0x00ffffff);
				g.fillRect(x + list.getWidth(), list.getY() + FocusManager.scrollOffset -1, 4, list.getHeight());

				g.setColor(0x000000);
				g.drawRect(x + list.getWidth(), list.getY() + FocusManager.scrollOffset -1, 4, list.getHeight());

				g.setColor(0x000000);
				g.fillRect(x + list.getWidth() + 1, list.getY() + FocusManager.scrollOffset -1 + value, 3, thumbHeight);
			}
		}

		if(!fixedPosition) {
			FocusManager.scrollOffset = prevOffset;
		}
	}

	public final void setFocused(boolean value) {		
		super.setFocused(value);
		label.setFocused(value);

	}

	public final String getText() {
		if(label != null) {
			return label.getText();
		}
		else {
			return null;
		}
	}

	public final void setItems(String items, char listDelim) {
		// (re)init the list
		this.items = Mabber20.split(items, listDelim);
	}

	public final String getSelectedItem() {
		if(list != null) {
			return items[list.getSelected()];
		}
		else {
			return "";
		}
	}

	public final boolean isOpen() {
		if(list != null) {
			return list.isVisible();
		}

		return false;
	}
}
