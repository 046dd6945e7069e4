package gui;

import app.Mabber20;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Picker whose rows each carry a check box (mode 1) or a radio button (any other mode).
 * checked[] holds one flag per row and is indexed by item index.
 */
public final class CheckGroup extends Picker {
    // Mode 1: check box mode, MULTIPLE elements can be checked
    // Mode 0: radio button mode, only ONE single element can be checked

    private Image checkedImage;
    private Image uncheckedImage;
    private boolean[]         checked;

    private int               mode;
    private int rowHeight;

    private int extraHeight = 0;

    private Image[] itemImages;
    private boolean[] imageFlags;
    private int textOffset = 0;
    private int imageYOffset = 0;
    private int gap = 14;

    public CheckGroup(String labelSource,
                      char separator,
                      int[]  bgColor,
                      int    optionCount,
                      int    rows,
                      int    initialIndex,
                      int    x,
                      int    y,
                      int    rowHeight,
                      int    visible,
                      int    mode,
                      boolean fixedPosition) {

        // optionCount is passed as both the option count and the item count, so the rows line up
        // with checked[] below.
        super(null,          // icon
              null,          // images
              labelSource,   // labels
              separator,     // separator
              null,          // hints
              bgColor,       // bgColor
              0,
              optionCount,   // options.length
              rows,          // rows
              optionCount,   // itemCount
              initialIndex,  // initialIndex
              x,             // xPos
              y,             // yPos
              x,                 // anchorX
              y,                 // anchorY
              rowHeight,       // rowHeight
              0,             // windowSize
              visible,                // visible
                       1,             // index
               fixedPosition, // fixedPosition
               false,// looping
               null,
                -1
        ); // super

        // paint and act index checked[] by item index, so the labels must not outnumber
        // optionCount.
        this.checked = new boolean[optionCount];
        this.mode     = mode;
        this.rowHeight = rowHeight;
		// The cursor always starts on the first row here, whatever initialIndex the Picker was
		// given.
		selectedIndex = 0; // start index selected

        // Any mode value other than 1 gets the radio images.
        if( mode == 1) {
            this.checkedImage = Mabber20.loadImage("/cbchcked.png");
            this.uncheckedImage = Mabber20.loadImage("/checkbox.png");
        } else {
            this.checkedImage = Mabber20.loadImage("/radiochk.png");
            this.uncheckedImage = Mabber20.loadImage("/radio.png");
        } // if


    } // constructor

    /**
     * When fixedPosition is false, the shared scrollOffset is held at 0 while painting and put
     * back at the end. There is no early return, so the restore at the bottom always runs.
     */
    public final void paint(Graphics g) {
        int prevClipLeft = g.getClipX();
        int prevClipTop = g.getClipY();
        int prevClipWidth = g.getClipWidth();
        int prevClipHeight = g.getClipHeight();

        int saved = 0;
        if( !fixedPosition )
        {
            // freeze display
            saved = FocusManager.scrollOffset;
            FocusManager.scrollOffset = 0;
        }


        // While focused, the whole group moves by whole rows until the cursor row lies inside the
        // visible band. For example, with rowHeight 16 and the cursor 20 px below the bottom, the
        // first loop runs twice and moves everything up 32 px. rowHeight must be positive or these
        // loops never end. baseY, y, yPos and homeY move together so the row positions stay
        // consistent.
        if (this == FocusManager.getInstance().getFocusedItem()) {
            while (yPos + FocusManager.scrollOffset + 14 > FocusManager.getInstance().getVisibleBottom()) {
                // move elements constantly "up" so we simulate scroll down
                baseY -= rowHeight;
                y -= rowHeight;
                yPos -= rowHeight;
                homeY -= rowHeight;
            } // while
            while (yPos + FocusManager.scrollOffset < FocusManager.getInstance().getVisibleTop()) {
                baseY += rowHeight;
                y += rowHeight;
                yPos += rowHeight;
                homeY += rowHeight;
            } // while
        } // if


        if( visible ) {
            //-------------------------
            // Paint images
            //-------------------------
            if( useImages ) {
                // A single image is drawn once at the anchor under its own clip. The clip is reset
                // straight after so later drawing is not cut.
                if (images.length == 1) {

                    if (images[0] != null) {
                        // Apply clip to this area
                        g.setClip(clipX - 2, clipY + FocusManager.scrollOffset + 12,
                                  clipW + gap + 2, clipH + FocusManager.scrollOffset);

                        g.drawImage(images[0], anchorX + gap, anchorY + FocusManager.scrollOffset,
                                    Graphics.LEFT | Graphics.TOP);

                        // Remove clipping area
                        g.setClip(prevClipLeft, prevClipTop, prevClipWidth, prevClipHeight);
                    } // images[0]
                } else {
                    //------------------
                    // Paint many images
                    //------------------
                    int row = 0;
                    // Rows past images.length are skipped but still advance row, so spacing stays
                    // fixed.
                    for (int i = scrollOffset; i < scrollOffset + windowSize; i++) {
                            if (i < images.length) { // we got images
                                if (images[i] != null) {
                                    g.drawImage(images[i], homeX + gap, homeY + rowHeight * row + FocusManager.scrollOffset,
                                         Graphics.LEFT | Graphics.TOP);
                                } // if
                            } // if
                        row++;
                    } // for

                }
            } // if
            else if (items != null) {
                //-----------------------------------------
                // Paint labels + checkbox + extra images
                //-----------------------------------------
                int itemIndex = 0;
                // Reset on every paint. Each row whose previous item wraps adds 2*fontHeight +
                // baseline - (rowHeight - 5). With fontHeight 12, baseline 10 and rowHeight 16
                // that is 24 + 10 - 11 = 23 px, and it pushes every later row down.
                extraHeight = 0;
                for(int i = scrollOffset; i < scrollOffset + windowSize ; i++)
                {
                    if (i < items.length)
                    {
                        if(items[i] != null )
                        {

                            // Get lineCount of the previous item (if any)
                            int prevLineCount = 1;
                            // The first visible row still counts a wrapped item lying just above
                            // the window.
                            if (i > 0) prevLineCount = items[i - 1].getLineCount();

                            if (prevLineCount > 1) {
                                // previous item wraps: add the height of its extra lines
                                extraHeight += 2 * Mabber20.fontHeight(Mabber20.font) + Mabber20.fontBaseline(Mabber20.font) - (rowHeight - 5);
                            } // if lineCount>1


                            items[i].setY( homeY + rowHeight * itemIndex + extraHeight );
                            items[i].setX(homeX + gap + textOffset);
                            // Label text is clipped to the visible band at a fixed width of 128.
                            g.setClip(0, FocusManager.getInstance().getVisibleTop(), 128, FocusManager.getInstance().getVisibleBottom() - FocusManager.getInstance().getVisibleTop());
                            // Labels are created hidden by buildItems and shown only for this
                            // call, so they appear only when this group paints them.
                            items[i].setVisible(true);
                            items[i].paint(g);
                            items[i].setVisible(false);
                        }
                        g.setClip(0, FocusManager.getInstance().getVisibleTop(), 128,
                            FocusManager.getInstance().getVisibleBottom() - FocusManager.getInstance().getVisibleTop());

                        // The check image is drawn even when the row has no label. Its y includes
                        // the same wrap offset as the label.
                        g.drawImage(checked[i]
                                    ? checkedImage
                                    : uncheckedImage, homeX + textOffset,
                                           homeY + itemIndex * rowHeight + 2 + extraHeight + FocusManager.scrollOffset,
                                           Graphics.LEFT | Graphics.TOP);

                        // Flagged rows get an extra image at homeX, left of the check box, which
                        // sits textOffset further right. itemImages must hold an entry for every
                        // flagged index.
                        if (imageFlags != null) {
                            if (imageFlags[i]) {
                                g.drawImage(itemImages[i], homeX,
                                            homeY + itemIndex * rowHeight + imageYOffset + extraHeight + FocusManager.scrollOffset,
                                            Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                    itemIndex++;
                }

            } // ELSE if - text rows

            // Border
            g.setClip(0, 12, 128, 147);
            // The 13x13 focus square follows yPos, which updateWindow moves with the cursor. It is
            // drawn under a fixed clip from y 12 to 159.
            if (isFocused() || isEditing()) {

                g.setColor(0, 0, 0);
                g.drawRect(xPos - 2 + textOffset, yPos + FocusManager.scrollOffset, 13, 13);

            }

        } // visible

        // Set clipping rectangle back to original; careful while removing.
        g.setClip(prevClipLeft, prevClipTop, prevClipWidth, prevClipHeight);

        if( !fixedPosition )
        {
            // restore display freeze state
            FocusManager.scrollOffset = saved;
        }

    } // paint

	/**
	 * Sums the same per-wrap extra that paint uses, for rows from scrollOffset up to but not
	 * including upToIndex. The first row of the window never adds, and an empty range gives 0.
	 */
	private int countExtraHeight(int upToIndex) {
		int extraHeight = 0;
		for (int i = scrollOffset; i < upToIndex; i++) {
				if (i < items.length) { // we got items
					if (items[i] != null) {
						// Get lineCount of the previous item (if any)
						int prevLineCount = 1;
						if ( (i-scrollOffset) > 0) prevLineCount = items[i-1].getLineCount();
						if (prevLineCount > 1) {
							// previous item wraps: add the height of its extra lines
							extraHeight += 2 * Mabber20.fontHeight(Mabber20.font) + Mabber20.fontBaseline(Mabber20.font) - (rowHeight - 5);
						} // if lineCount>1
					} // if (items[i] != null)
				} // if (i < items.length)
		} // for
		return extraHeight;
	}

    protected final void updateWindow() {
        super.updateWindow();
		// Adds the wrap offset of every row up to and including the cursor, so the focus square
		// lands on the painted check box.
		yPos += countExtraHeight(selectedIndex+1);
    } // updateWindow

    /**
     * Builds one hidden Label per label. Orientation 0 stacks them by the previous label's line
     * count, and orientation 1 steps each one right by rowHeight. With no labels, the counts and
     * the window drop to zero.
     */
    protected final void buildItems() {
        int hx = homeX;
        int hy = homeY;
        if (labels != null) {
        // NORMAL TEXT MODE
        	items = new Label[labels.length];
        	// Leaves 5 px on the right of the 128 width. With homeX 10 and textOffset 0 labels are
        	// 113 px wide, and with textOffset 19 they are 94 px.
        	itemWidth = 128 - hx - 5;
            for (int i = 0; i < labels.length; ++i) {
            	items[i] = new Label(/*parent*/ null,
            	         labels[i],
            	         0, // x,
            	         0, // y,
            	         Graphics.TOP | Graphics.LEFT, // align,
            	         itemWidth - textOffset, // trueWidth,
            	         itemHeight, // trueHeight, // text height
            	         false, // boolean bold,
            	         false, //boolean italic,
            	         true, //boolean underline
            	         0, //plain
            	         true);  // bgVisible
            	 if (orientation == 0 && i > 0) {
            		 // vertical: next label goes below the lines of the previous one
            		 hy += items[i-1].getLineCount() * Mabber20.fontHeight(Mabber20.font);
            	 } else if (orientation == 1 && i > 0) {
            		 // horizontal
            		 hx += rowHeight;
            	 }
            	 items[i].setX(hx);
            	 items[i].setY(hy);
            	 items[i].setMaxLines(1);
            	 items[i].setAlignment(0);
                 items[i].setVisible(false);

            } // for
        } else {
        	itemCount = 0;
        	windowSize = 0;
            imageCount = 0;
        } // if
        // Runs after either branch so height matches the current labels.
        recalcWindow();
    } // buildItems

    /**
     * ACT_DONE is ignored while scrolling. ACT_MOVE is ignored while a scroll is in progress up to
     * 100.
     */
    protected final void act(int command) {
         switch (command) {
             case ACT_DONE: // select
                 if (!scrolling) {
                     if( mode == 1) {
                         // Marks the index of the item currently in focus
                         focusIndex = selectedIndex;

                         // Inverse current selection in checked[]
                         checked[selectedIndex] = ! checked[selectedIndex];
                         return;

                     } else if( mode == 0) {
                         // Radio mode clears every flag, so the toggle below always sets the
                         // current row and exactly one row stays checked.
                         focusIndex = selectedIndex;
                         // Clear all previously set selections
                         for (int i = 0; i < checked.length; i++) {
                             checked[i] = false;
                         } // for

                         // Inverse current selection in checked[]
                         checked[selectedIndex] = ! checked[selectedIndex];
                     } // if
                 }// if (!scrolling) {

                 break;

            case ACT_MOVE: // move by direction
	        	if (scrolling && (scrollProgress <= 100)) {
	        		break;
	        	} // if scrolling

	        	// Move the index pointer up or down
	        	selectedIndex += direction;

                // Redraw the list to reflect the new position
                updateWindow();

			    // Test if we move to a valid place
				if (selectedIndex >= itemCount || selectedIndex < 0) {
					// Stepping past either end undoes the move and unlocks the group, letting
					// FocusManager pass focus to the neighbouring widget. Inside the range the
					// group stays locked and keeps focus.
					setLocked(false);
					selectedIndex -= direction;
					break;
				} // if
				setLocked(true);
				break;

            default:
				break;
        }

    } // act

	/**
	 * Returns the live array, so writes to it change what is shown.
	 */
	public final
	boolean[] getChecked() {
		return checked;
	}
	
	/**
	 * Stores the array itself. It needs one entry per item, since paint and act index it by item
	 * index.
	 */
	public final
	void setChecked(boolean[] b) {
		checked = b;
	}

    /**
     * str must be non-empty, because the layout is taken from the first image and the others are
     * assumed to share its size. A 16x10 image with rowHeight 16 gives textOffset 19 and
     * imageYOffset 3. flags must cover every item index. The labels are rebuilt so their width
     * reflects the new textOffset.
     */
    public final void setImages(String[] str, boolean[] flags) {
		itemImages = new Image[str.length];
		for (int i = 0; i < str.length; ++i) {
			itemImages[i] = Mabber20.loadImage(str[i]);
		} // for
		textOffset = itemImages[0].getWidth() + 3;
		imageYOffset = (rowHeight - itemImages[0].getHeight()) / 2;
	    imageFlags = flags;
	    buildItems(); // again, a bit overkill
	}// setImages
	
    /**
     * Label mode only. height becomes the bottom y of the last label, counting all of its lines,
     * or 0 when there are no labels.
     */
    private void recalcWindow() {
        if (!useImages) {
			height = 0;
			if (items != null && items.length > 0) {
				Label lastItem = items[items.length-1];
		        height = lastItem.getY() + lastItem.getLineCount() * Mabber20.fontHeight(Mabber20.font);
			}
        }
    }// recalcWindow

    /**
     * Bottom y of the last label counting one line only, plus scrollOffset for a fixed group.
     * Returns 0 in image mode. FocusManager uses this for a CheckGroup's content bottom.
     */
    public final int measureItems() {
    	int bottom = 0;
        if (!useImages) {

			if (items != null) {
				if (items.length > 0) {
					// New bottom is the y-coord of last item + one line height
	            	Label lastItem = items[items.length-1];
		        	bottom = lastItem.getY() + Mabber20.fontHeight(Mabber20.font);
				}
			}
            if( fixedPosition )
            {	bottom += FocusManager.scrollOffset;
            }
        }
    	return bottom;
    } // measureItems

} // CheckGroup
