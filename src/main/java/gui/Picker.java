package gui;

import app.ChatController;
import app.Mabber20;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A widget that allows the user to scroll through a list of items.
 */
public class Picker extends Widget {
    /**
     * The widest label plus padding. It stays 0 for image pickers.
     */
    protected int itemWidth = 0;
    /**
     * Replaced in the constructor by two lines of font height plus baseline.
     */
    protected int itemHeight = 24;
    
    /** The cursor icon drawn over the selected item. */
    protected Image icon;
    
    /** The scrolling bar that shows the hint for the selected item. */ 
    private ScrollingText infoBar;
    
    /** List of hint strings for each item. */
    private String[] hints;
    
    /** Set to <code>true</code> if this widget is using an image sprite for navigation*/
    protected boolean useImages = true;
    
    /** List of labels displayed in this widget. */
    protected String[] labels;
    
    /** Array of images. <i>(Only for sprite-based widgets)</i> */
    protected Image images[];
    
    /** Array of labels. <i>(Only for text-based widgets)</i> */
    protected Label[] items;
    
    /** Background colour for the list of items. <i>(Only for text-based widgets)</i> */
    protected int[] bgColor = new int[3];
    
    /** The string of characters that make up the label list. */
    protected String labelSource;
    
    /** The character that divides the labels in {@link #labelSource}. */
    protected char separator;
    
    /** The total number of images or labels. */
    protected int imageCount;
    
    /** The number of items that should fit in the widget. */
    protected int windowSize = 0;
    
    /** The maximum number of items that should fit in the widget. */
    protected int windowCapacity = 0;
    
    /** The index that is selected initially. */
    protected int initialIndex;
    
    /** The number of selectable items. */
    protected int itemCount;
    
    /** Index of the most recently selected item. */
    protected int focusIndex;
    
    /** Orientation of this widget: <i>0</i> for vertical, <i>1</i> for horizontal. */
    protected int orientation;
    
    /** Size of each cell in the widget. */
    protected int cellSize;
    
    /** Used for drawing the icon. <i>(Sprite-based widgets only)</i> */
    protected int xPos, yPos;
    
    /** The base coordinates used for drawing the cursor. */
    protected int baseX, baseY;
    
    /** The origin of the item list, shifted while scrolling. */
    protected int anchorX, anchorY;
    
    /** The starting X and Y coordinates for the widget. */
    protected int homeX, homeY;
    
    /** Index of the currently selected item. */
    protected int selectedIndex;
    
    /** Index of the first visible item. */
    protected int scrollOffset;
    
    /** The clip parameters used to draw the widget. */
    protected int clipX, clipY, clipW, clipH;
    
    /** The direction for scrolling (<i>1</i> or <i>-1</i>). */
    protected int direction;
    
    /** Set to <i>true</i> if this widget is in a scrolling state. */  
    protected boolean scrolling;
    
    /** The scroll progress; a move is accepted once it exceeds 100. */
    protected int scrollProgress = 0;
    
    /** The code to transmit when a user selects an item. */
    private int[] codes;
    /**
     * The code most recently sent with ChatController.setState.
     */
    private int code;
    
    /** The image tiled behind the items. */
    private Image backgroundImage;
    
    /** The background colour of the widget as a hexadecimal. <i>(eg 0x000000)</i> */
    private int highlightColor;
    
    /** Horizontal offset of the background. */
    private int offsetX;
    
    /** Vertical offset of the background. */
    private int offsetY;
    
    /** Length of the background along the list. */
    private int cellExtent;
    
    /** Set to <code>true</code> if this widget should wrap around at the ends. */
    private boolean looping = false;
    
    /** Set to <code>true</code> if this item is currently in motion. */
    private boolean moving = false;

    /** Used to store list of images for sliding. */
    private Vector strip;
    
    /** Current scroll offset. */
    private int slideOffset = 0;
    
    /** A container for each sub-picker nested in this one. */
    private Picker[] subPickers;
    
    /** <code>true</code> if this is a nested picker. */
    private boolean nested = false;
    
    /** <code>true</code> if a sub-picker of this picker has control. */
    private boolean childActive = false;
    
    /** <code>true</code> if this picker is currently highlighted in the parent picker. */ 
    private boolean childHighlight = false;
    
    /** The parent picker if this is a nested picker. */
    private Picker parent;
    
    /**
     * Creates a new picker with the specified parameters.
     * 
     * @param icon name of a PNG to use for the cursor image
     * @param source comma separated list of PNG files for the items
     * @param labelSource string containing the list of text labels, separated by token
     * @param token character used to divide up the strings in <i>labelSource</i>
     * @param hints strings of text to show on the hint bar for each item
     * @param bgColor an optional RGB colour for the text labels
     * @param orientation <i>0</i> for vertical, <i>1</i> for horizontal
     * @param imageCount total number of images or labels
     * @param windowCapacity the number of items that fit without scrolling
     * @param itemCount number of selectable items
     * @param initialIndex index of the item selected initially
     * @param xPos x coordinate for cursor
     * @param yPos y coordinate for cursor
     * @param anchorX starting base x position
     * @param anchorY starting base y position
     * @param cellSize width of each consecutive cell
     * @param windowSize not used
     * @param visible non-zero if the widget is visible
     * @param index not used
     * @param fixedPosition if <i>true</i> then the widget will be anchored, and will not scroll
     * @param looping <i>true</i> if this widget should wrap around at end of the list
     * @param bgImage optional name of a background image
     * @param hlColor background colour, negative for none
     */
    public Picker( String icon, 
                   String source, 
                   String labelSource, 
                   char token, 
                   String[] hints, 
                   int[] bgColor, 
                   int orientation, 
                   int imageCount, 
                   int windowCapacity, 
                   int itemCount, 
                   int initialIndex, 
                   int xPos, 
                   int yPos, 
                   int anchorX, 
                   int anchorY, 
                   int cellSize,
                   int windowSize,
                   int visible,
                   int index,
                   boolean fixedPosition,
                   boolean looping,
                   String bgImage,
                   int hlColor ) { 
        
        this.imageCount = imageCount;
        this.labelSource = labelSource;
        this.separator = token;
        this.hints = hints;
        focusIndex = -1;
        this.cellSize = cellSize;
        this.orientation = orientation;
        this.bgColor = bgColor;
        
        this.visible = visible != 0;
        this.xPos = xPos;
        this.baseX = xPos;
        this.yPos = yPos;
        this.baseY = yPos;
        this.anchorX = anchorX;
        this.homeX = anchorX;
        this.anchorY = anchorY;
        this.homeY = anchorY;
        this.initialIndex = initialIndex;
        this.itemCount = itemCount;
        
        // The first clamp uses the caller's itemCount so the cursor position below can be
        // computed. The clamp is repeated after itemCount may be capped.
        this.selectedIndex = this.initialIndex > this.itemCount ? this.itemCount : this.initialIndex; 
        this.windowCapacity = windowCapacity;
        this.windowSize = windowCapacity;
        super.x = anchorX;
        super.y = anchorY;
        super.fixedPosition = fixedPosition;
        
        this.looping = looping;
        this.highlightColor = hlColor;
        
        if ( bgImage != null ) {
            this.backgroundImage = Mabber20.loadImage( bgImage );
        }

        // scrollOffset is still 0 here. selectedIndex 2 with cellSize 20 and baseY 10 puts the
        // cursor at 50.
        if ( this.orientation == 0 ) {
            this.yPos = (selectedIndex - scrollOffset) * this.cellSize + this.baseY;
        } else {
            this.xPos = (selectedIndex - scrollOffset) * this.cellSize + this.baseX;
        }
        
        // Room for two text lines, each font height plus baseline.
        itemHeight = (Mabber20.fontHeight( Mabber20.font ) + Mabber20.fontBaseline( Mabber20.font )) * 2;
        
        setEnabled( true );
        
        if ( icon != null ) {
            if ( !icon.equals( "" ) ) {
                this.icon = Mabber20.loadImage( icon );
            }
        }
        
        // Only a source ending in ".png" gives an image picker. Otherwise images stays null and
        // the labels are drawn.
        this.useImages = source != null && source.endsWith( ".png" );
        
        if ( useImages ) {
            String imgToks[] = Mabber20.split( source, ',' );
            images = new Image[ imgToks.length ];
            for ( int i = 0 ; i < imgToks.length ; i++ ) {
                images[i] = Mabber20.loadImage( imgToks[i] );
            }
        } 
        
        if ( this.labelSource != null && !this.labelSource.equals( "" ) ) {
            this.labels = Mabber20.split( this.labelSource, this.separator );
            buildItems();
        } 
        
        // A picker that does not loop cannot show or select more items than exist.
        if ( !looping ) {
        	this.windowSize = windowCapacity > this.imageCount ? this.imageCount : windowCapacity;
        	this.itemCount = itemCount > this.imageCount ? this.imageCount : itemCount;
        }
        this.selectedIndex = this.initialIndex > this.itemCount ? this.itemCount : this.initialIndex; 
        
        clipX = Math.min( this.xPos, this.anchorX );
        clipY = Math.min( this.yPos, this.anchorY );
        
        if ( images != null ) {
            if ( this.orientation == 0 ) {
                clipW = (this.icon != null) ? Math.max( images[0].getWidth(), this.icon.getWidth() ) + 1 : images[0].getWidth() + 1;
                // With cellSize 20 and windowSize 4, the clip height is 81.
                cellExtent = clipH = (cellSize * this.windowSize) + 1;
            } else {
                cellExtent = clipW = (cellSize * this.windowSize) + 2;
                clipH = (this.icon != null) ? Math.max( images[0].getHeight(), this.icon.getHeight() ) : images[0].getHeight();
                if ( backgroundImage != null ) {
                    clipH = Math.max( backgroundImage.getHeight(), clipH );
                }
            }
            height = clipH;
            width = clipW;
        } else {
           if ( this.orientation == 0 ) {
                height = cellSize * this.windowSize;
                clipH = height;
                cellExtent = height;
            } else {
                height = itemHeight;
                width = cellSize * this.windowSize;
                clipW = width;
                cellExtent = clipW;
            }
        }
        // Forward direction makes updateWindow scroll so that the initial selection shows in the
        // last slot.
        direction = 1;
        // The final selectedIndex is held in 0 to imageCount - 1.
        selectedIndex = selectedIndex < 0 ? 0 : selectedIndex;
        selectedIndex = selectedIndex > this.imageCount - 1 ? this.imageCount - 1 : selectedIndex;
        updateWindow();
        
        if ( hints != null && !hints.equals("") ) {
            infoBar = new ScrollingText( "", 7, super.y + cellSize - 1, 114, 14, true );
            infoBar.setVerticalPadding( 1 );
            updateHint(); 
            infoBar.setImage( "/infoline_bg.png" );
        }
        
        if ( this.looping ) {
            // the strip slides the images, or the labels of a text picker
            Object[] cells = images != null ? images : items;
            this.imageCount = cells.length;
            // itemCount is the cursor's slot in a looping picker, so it is at least 1.
            this.itemCount = this.itemCount < 1 ? 1 : this.itemCount;
            if ( images != null ) {
                if ( this.orientation == 0 ) {
                    clipW = (this.icon != null) ? this.icon.getWidth() : images[0].getWidth();
                    clipH = cellSize * this.windowSize;
                    height = clipH;
                    width = clipW;
                } else {
                    clipW = cellSize * this.windowSize;
                    clipH = (this.icon != null) ? this.icon.getHeight() : images[0].getHeight();
                    height = clipH;
                    width = clipW;
                }
            } else {
                if ( this.orientation == 0 ) {
                    height = cellSize * this.windowSize;
                    width = itemWidth;
                } else {
                    height = itemWidth;
                    width = cellSize * this.windowSize;    
                }
            }
        	
            clipX = anchorX;
            clipY = anchorY;
        	
            strip = new Vector();
        	
            // The strip holds the last image, enough copies of the list to fill the window, and the first image
            strip.addElement( cells[this.imageCount - 1] );
            int dif = 1;
            int rep = 1;
            // rep is how many full copies of the list fill the window. With imageCount 3 and
            // windowSize 5, dif is 2, 2 / 3 is 0, so rep is 2 and the strip holds 1 + 6 + 1 = 8
            // cells. With windowSize 10, dif is 7, so rep is 3.
            if ( this.windowSize > this.imageCount ) {
                if ( ( (dif = (this.windowSize - this.imageCount)) / this.imageCount) == 0 ) {
                    rep = 2;
                } else {
                    rep = 1 + (dif / this.imageCount);
                }
            }
            for ( int i = 0 ; i < rep ; i++ ) {
                for ( int j = 0 ; j < this.imageCount ; j++ ) {
                    strip.addElement( cells[j] );
                }
            }
            strip.addElement( cells[0] );
        	
            if ( this.orientation == 0 ) {
                this.xPos = anchorX;
                // The cursor sits at slot itemCount - 1. With itemCount 3 and cellSize 20, that is
                // anchorY + 40.
                this.yPos = anchorY + cellSize * (this.itemCount - 1);
            } else if ( this.orientation == 1 ) {
                this.xPos = anchorX + cellSize * (this.itemCount - 1);
                this.yPos = anchorY;
            }
            
            // Each backward rotation moves every item one slot later, so itemCount - 1 rotations
            // put the item that started in slot 0 under the cursor at slot itemCount - 1. This
            // leaves direction at -1 until the first key press.
            for ( int i = 0 ; i < this.itemCount - 1; i++ ) {
                direction = -1;
                rotateStrip();
            }
        }
    }
    
    /**
     * Detects when a key is pressed and handles it.
     * 
     * @param action the pressed game-key bits
     * @param key the key code
     */
    public final void handleKeys( int action, int key ) {
        // Keys are ignored while a looping slide is running, so each step finishes its rotation
        // first. Only the first pressed direction in the order up, down, left, right, fire is
        // handled, and scrolling is reset so ACT_MOVE is not held back.
        if ( isVisible() && !moving && !childActive ) {
            if ( (action & GameCanvas.UP_PRESSED) != 0 ) {
                direction = -1;
                setScrolling( 0 );
                navigate( 3 );
                return;
            } else if ( (action & GameCanvas.DOWN_PRESSED) != 0 ) {
                direction = 1;
                setScrolling( 0 );
                navigate( 4 );
                return;
            } else if ( (action & GameCanvas.LEFT_PRESSED) != 0 ) {
                direction = -1;
                setScrolling( 0 );
                navigate( 1 );
                return;
            } else if ( (action & GameCanvas.RIGHT_PRESSED) != 0 ) {
                direction = 1;
                setScrolling( 0 );
                navigate( 2 );
                return;
            } else if ( (action & GameCanvas.FIRE_PRESSED) != 0 ) {
                setScrolling( 0 );
                navigate( 5 );
                return;
            }
        } else if ( childActive ) {
            // While a sub-picker has control, keys along this picker's own axis hand control back.
            // childActive must be cleared before the recursive call, or the call would come
            // straight back here.
            if ( orientation == 0 ) {
                if ( (action & GameCanvas.UP_PRESSED) != 0 ) {
                    childActive = false;
                    subPickers[selectedIndex].setChildHighlight( false );
                    handleKeys( action, key );
                    return;
                } else if ( (action & GameCanvas.DOWN_PRESSED) != 0 ) {
                    childActive = false;
                    subPickers[selectedIndex].setChildHighlight( false );
                    handleKeys( action, key );
                    return;
                }
            } else if ( orientation == 1 ) {
                if ( (action & GameCanvas.LEFT_PRESSED) != 0 ) {
                    childActive = false;
                    subPickers[selectedIndex].setChildHighlight( false );
                    handleKeys( action, key );
                    return;
                } else if ( (action & GameCanvas.RIGHT_PRESSED) != 0 ) {
                    childActive = false;
                    subPickers[selectedIndex].setChildHighlight( false );
                    handleKeys( action, key );
                    return;
                }
            }
            
            // All other keys go to the sub-picker of the selected item.
            if ( selectedIndex >= 0 ) {
                subPickers[selectedIndex].handleKeys( action, key );
            }
        }
    }
    
    /**
     * Updates the state of this picker.
     */
    public final void tick() {
        if ( infoBar != null && focused ) {
            infoBar.tick();
        }
        if ( looping ) {
            if ( moving ) {
                slideOffset -= 10 * direction;
                // Rotation waits until the offset passes a full cell. With cellSize 20 the offset
                // runs 10, 20, 30, so the strip rotates and the hint changes on the third tick.
                if ( Math.abs( slideOffset ) > cellSize ) {
                    slideOffset = 0;
                    moving = false;
                    rotateStrip();
                    updateHint();
                }
            }
        }
    }
    
    /**
     * The hint text restarts from its beginning on every focus change.
     */
    public final void setFocused( boolean focused ) {
        super.setFocused( focused );
        if ( infoBar != null ) {
            infoBar.resetScroll();
        }
    }
    
    /**
     * Navigational handler for picker widgets
     * @param direction <i>1</i> left, <i>2</i> right, <i>3</i> up, <i>4</i> down, <i>5</i> fire
     */
    protected final void navigate( int direction ) {
        switch ( direction ) {
            case 1 :
                if ( orientation == 0 ) {
                    if ( subPickers == null || subPickers[selectedIndex] == null ) return;
                    childActive = true;
                    subPickers[selectedIndex].setChildHighlight( true );
                } else {
                    childActive = false;
                    act( Picker.ACT_MOVE );
                }
            break;
            case 2 :
                if ( orientation == 0 ) {
                    if ( subPickers == null || subPickers[selectedIndex] == null ) return;
                    childActive = true;
                    subPickers[selectedIndex].setChildHighlight( true );
                } else {
                    childActive = false;
                    act( Picker.ACT_MOVE );
                }
            break;
            case 3 :
                if ( orientation == 0 ) {
                    childActive = false;
                    act( Picker.ACT_MOVE );
                } else {
                    if ( subPickers == null || subPickers[selectedIndex] == null ) return;
                    childActive = true;
                    subPickers[selectedIndex].setChildHighlight( true );
                    subPickers[selectedIndex].selectFirst();
                    subPickers[selectedIndex].updateHint();
                }
            break; 
            case 4 :
                if ( orientation == 0 ) {
                    childActive = false;
                    act( Picker.ACT_MOVE );
                } else {
                    if ( subPickers == null || subPickers[selectedIndex] == null ) return;
                    childActive = true;
                    subPickers[selectedIndex].setChildHighlight( true );
                    subPickers[selectedIndex].selectLast();
                }
            break;
            case 5 :
                act( Picker.ACT_DONE );
            break;
        }
    }
    
    protected static final int ACT_DONE    = 1;
    protected static final int ACT_MOVE  = 2;

    /**
     * Performs an action on an item in the picker.
     * 
     * @param act the action to perform
     */
    protected void act( int act ) {
        switch ( act ) {
            case ACT_DONE :
                // Fire does nothing with no items, on a nested picker's parent row (-1), or on an
                // item that owns a sub-picker. A code is sent only when codes has an entry for the
                // index.
                if ( imageCount <= 0 ) {
                    return;
                } else if ( nested && selectedIndex < 0 ) {
                    return;
                } else if ( subPickers != null && subPickers[selectedIndex] != null ) {
                    return;
                } else if ( !scrolling ) {
                    focusIndex = selectedIndex;
                    if ( codes != null ) {
                        if ( codes.length > focusIndex ) {
                            code = codes[focusIndex];
                            ChatController.setState( code );
                        }
                    }
                }
            break; 
            case ACT_MOVE :
                // Each setScrolling call with a non-zero state adds 50, so a move is accepted only
                // after three such calls (150). handleKeys always resets scrolling to off.
                if ( scrolling && scrollProgress <= 100 ) {
                    return;
                }
                if ( looping && !moving ) {
                    selectedIndex += direction;
                    if ( selectedIndex < 0 ) {
                        selectedIndex = imageCount - 1;    
                    } else if ( selectedIndex >= imageCount ) {
                        selectedIndex = 0;
                    }
                    moving = true;
                } else if ( nested ) {
                    // A nested picker steps against direction, and its index runs from -1 to
                    // imageCount - 1, where -1 means the cursor is back on the parent's item. With
                    // imageCount 3, stepping past -1 wraps to 2, and stepping past 2 wraps to -1.
                    selectedIndex -= direction;
                    if ( selectedIndex < -1 ) {
                        selectedIndex = imageCount - 1;    
                    } else if ( selectedIndex >= imageCount ) {
                        selectedIndex = -1;
                    }
                    if ( selectedIndex >= 0 && selectedIndex < imageCount ) {
                        updateHint();
                    } else if ( selectedIndex == -1 ) {
                        // While on the parent's item, the shared hint bar shows the parent's hint.
                        parent.updateHint();
                    }
                } else if ( !looping ) {
                    selectedIndex += direction;
                    // The window is updated before the range check. updateWindow leaves the window
                    // alone for an index out of range, so a rejected step only needs to undo the
                    // index.
                    updateWindow();
                    if ( selectedIndex < itemCount && selectedIndex >= 0 ) {
                        setLocked( true );
                    } else {
                        setLocked( false );
                        selectedIndex -= direction;
                    }
                    updateHint();
                    return;
                }
            break; 
            // Action 3 has no named constant. It sets focusIndex one past the last item.
            case 3 :
                focusIndex = imageCount;
            break;   
        }
    }

    /**
     * Updates the current window displayed for this widget.
     */
    protected void updateWindow() {
        int prevScroll = scrollOffset;
        int selHeight = homeY;
        // The window scrolls only when the selection leaves it in the direction of travel and
        // stays in range. Going forward puts the selection in the last slot, and going back puts
        // it in the first. With windowSize 4 and selectedIndex 6 forward, scrollOffset becomes 3.
        if ( ( ( selectedIndex >= scrollOffset + windowSize && direction == 1 )
                 || ( selectedIndex < scrollOffset && direction == -1 && scrollOffset > 0 ) )
                 && selectedIndex < itemCount && selectedIndex >= 0 ) {
            scrollOffset = (direction == 1 ? selectedIndex - windowSize + 1 : selectedIndex);
            recalcWindow();
            
            if ( orientation == 0 ) {
                anchorY = homeY - (this.scrollOffset * cellSize);
                if ( items != null ) {
                    for ( int i = scrollOffset ; i < scrollOffset + windowSize && i < items.length ; i++ ) {
                        // Labels are restacked from homeY. Each one is pushed down by a cell plus
                        // one font height for every extra line of the label above.
                        if ( items[i] != null && i - scrollOffset > 0 ) {
                            selHeight += cellSize + ((items[i - 1].getLineCount() - 1) * 
                                                     Mabber20.fontHeight( Mabber20.font ));
                        }
                        items[i].setY( selHeight );
                    }
                }
            } else {
                anchorX = homeX - ( this.scrollOffset * cellSize );
                if ( items != null ) {
                    for ( int i = 0 ; i < items.length ; i++ ) {
                        if ( items[i] == null ) {
                            continue;
                        }
                        // Horizontal labels keep their positions and shift by the change in
                        // scroll. Going from offset 0 to 2 with cellSize 30 moves each label -60.
                        items[i].setX( items[i].getX() + (( prevScroll - scrollOffset ) * cellSize) );
                    }
                }
            }
        }
        
        if ( selectedIndex < itemCount && selectedIndex >= 0 ) {
            if ( orientation == 0 ) {
                yPos = (selectedIndex - scrollOffset) * cellSize + baseY;
            } else {
                xPos = (selectedIndex - scrollOffset) * cellSize + baseX;
            }
        }
    }
    
    /**
     * Shrinks the window so that the visible labels fit into its height.
     */
    private void recalcWindow() {
        // The height budget is the nominal window plus one font line. With capacity 4, cellSize 20
        // and a font height of 12, that is 92.
        int winSize = (windowCapacity * cellSize) + Mabber20.fontHeight( Mabber20.font );
        windowSize = windowCapacity;
        if ( items == null ) return;
        if ( direction == 1 ) {
            // Going forward, the top is dropped along with the size, so the selected last item
            // stays visible. The loops always end, because a window of 0 measures 0.
            while ( measureItems() > winSize ) {
                scrollOffset += 1;
                windowSize -= 1;
            }
        } else {
            while ( measureItems() > winSize ) {
                windowSize -= 1;
            }
        }
    }
    
    /**
     * Walks through the list of labels and measures the ideal height of the widget.
     * 
     * @return the estimated height of the widget
     */
    private int measureItems() {
        int itemHeight = 0;
        if ( items == null ) return 0;
        // Each visible label counts one cell plus one font height per extra line. Labels 1, 2 and
        // 1 lines tall with cellSize 20 and a font height of 12 give 72. Every index inside items
        // must hold a label.
        for ( int i = scrollOffset ; i < scrollOffset + windowSize ; i++ ) {
            if ( i < items.length ) {
                itemHeight += cellSize + ((items[i].getLineCount() - 1) * Mabber20.fontHeight( Mabber20.font ));        
            }
        }
        return itemHeight;
    }
    
    /**
     * Toggles the scrolling state.
     * 
     * @param state <i>0</i> to stop scrolling, anything else to advance it
     */
    protected final void setScrolling( int state ) {
        if ( state == 0 ) {
            scrolling = false;
            scrollProgress = 0;
        } else {
            scrolling = true;
            scrollProgress += 50;
        }
    }

    /**
     * Creates widget labels for the items shown in this picker.
     */
    protected void buildItems() {
        int selX = homeX;
        int selHeight = homeY;
        
        if ( labels != null ) {
            items = new Label[labels.length];
            itemWidth = 0;
            for ( int i = 0 ; i < labels.length ; i++ ) {
                itemWidth = Math.max( itemWidth, Mabber20.stringWidth( labels[i], Mabber20.font ) );
            }
            // itemWidth is the widest label plus 15 pixels of padding.
            itemWidth += 15;
            for ( int i = 0 ; i < labels.length ; i++ ) {
                items[i] = new Label( null, labels[i], 0, 0, Graphics.TOP | Graphics.LEFT, itemWidth, itemHeight, 
                                      false, false, false, 0, true );
                // Labels start at home and are spaced one cell apart along the list axis.
                if ( orientation == 0 && i > 0 ) {
                    selHeight += cellSize;
                } else if ( orientation == 1 && i > 0 ){
                    selX += cellSize;
                }
                items[i].setX( selX );
                items[i].setY( selHeight );
                items[i].setStyle( 1 );
                items[i].setTextOffset( 0 );
                items[i].setVisible( false );
            }
        } else {
            // Without labels the picker has nothing to select.
            itemCount = 0;
            windowSize = 0;
            imageCount = 0;
        }
        
        height = measureItems();
    }
    
    /**
     * Draws the picker on the screen.
     * 
     * @param g the graphics context to use when drawing
     */
    public void paint( Graphics g ) {
        int clipLeft = g.getClipX();
        int clipTop = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
    
        int prevOffset = 0;
        // A picker that is not fixed paints with the shared scroll offset at 0. The value must be
        // restored at the end, so no early return may be added between here and there.
        if ( !super.fixedPosition ) {
            prevOffset = FocusManager.scrollOffset;
            FocusManager.scrollOffset = 0;
        } 
        if ( visible ) {
            if ( backgroundImage != null && !nested ) {
                if ( orientation == 0 ) {
                    // The background is drawn once per pixel of cellExtent, each copy shifted one
                    // pixel along the list.
                    for ( int i = 0 ; i < cellExtent ; i++ ) {
                        g.drawImage( backgroundImage, homeX + offsetX, homeY + i + offsetY, Graphics.TOP | Graphics.LEFT );
                    }
                } else {
                    for ( int i = 0 ; i < cellExtent ; i++ ) {
                            g.drawImage( backgroundImage, homeX + i + offsetX, homeY + offsetY, Graphics.TOP | Graphics.LEFT );
                    }
                }
            } else if ( this.highlightColor >= 0 && !nested ) {
                if ( orientation == 0 ) {
                    g.setColor( this.highlightColor );
                    g.fillRect( homeX + offsetX, homeY + offsetY, this.cellSize, cellExtent - 2 );
                } else {
                    g.setColor( this.highlightColor  );
                    g.fillRect( homeX + offsetX, homeY + offsetY, cellExtent - 2, this.cellSize );
                }
            }
            if ( useImages ) {
                if ( looping ) {
                    int i = -1;
                    if ( orientation == 0 ) {
                        Enumeration e = strip.elements();
                        while ( e.hasMoreElements() ) {
                            // The post-increment starts drawing at slot -1, one cell before the
                            // anchor, and slideOffset shifts the whole strip during a slide.
                            g.drawImage( (Image) e.nextElement(), anchorX + ( i++ * cellSize ), 
                                            anchorY + slideOffset, Graphics.TOP | Graphics.LEFT );
                        }
                    } else if ( orientation == 1 ) {
                        Enumeration e = strip.elements();
                        while ( e.hasMoreElements() ) {
                            g.drawImage( (Image) e.nextElement(), anchorX + 
                                            ( i++ * cellSize ) + slideOffset, anchorY, Graphics.TOP | Graphics.LEFT );
                        }
                    }
                    if ( icon != null && !childActive ) {
                        g.drawImage( icon, xPos, yPos, Graphics.TOP | Graphics.LEFT );
                    }
                    // The caller's clip is restored so the sub-picker can draw outside this
                    // picker's cells.
                    if ( subPickers != null ) {
                        g.setClip( clipLeft, clipTop, w, h );
                        if ( subPickers[selectedIndex] != null ) {
                            subPickers[selectedIndex].paint( g );
                        }
                    }
                } else if ( nested ) {
                    int j = 0;
                    g.setClip( clipX, clipY, clipW, clipH );
                    if ( highlightColor >= 0 ) {
                        if ( orientation == 0 ) {
                            g.setColor( this.highlightColor );
                            g.fillRect( clipX + offsetX, 
                                        clipY + offsetY, this.cellSize, cellExtent );
                        } else {
                            g.setColor( this.highlightColor );
                            g.fillRect( clipX + offsetX, clipY + offsetY, cellExtent, this.cellSize );
                        }
                    }
                    
                    for ( int i = 0 ; i < images.length ; i++ ) {
                        if ( images[i] != null ) {
                            if ( orientation == 0 ) {
                                // Vertical sub-pickers grow upwards from the anchor
                                g.drawImage( images[i], this.anchorX, 
                                                        anchorY - (this.cellSize * j++) + FocusManager.scrollOffset, Graphics.TOP | Graphics.LEFT );
                            } else {
                                g.drawImage( images[i], anchorX + ( this.cellSize * j++ ), 
                                                           anchorY + FocusManager.scrollOffset, Graphics.TOP | Graphics.LEFT );
                            }
                        }
                    }
                    if ( icon != null && childHighlight ) {
                        g.setClip( 0, 0, 128, 160 );
                        if ( orientation == 1 ) {
                            // The icon moves one cell per index from the child's origin. At index
                            // -1 it lands one cell back, which is the parent's cursor position,
                            // because addChild placed the child one cell away from it.
                            g.drawImage( icon, xPos + ( selectedIndex * this.cellSize ), 
                                                     yPos, Graphics.TOP | Graphics.LEFT );
                        } else {
                            g.drawImage( icon, xPos, yPos - ( selectedIndex * this.cellSize ), Graphics.TOP | Graphics.LEFT );
                        }
                    }
                } else {
                    int j = 0;
                    for ( int i = scrollOffset ; i < scrollOffset + windowSize ; i++ ) {
                        if ( i < images.length && images[i] != null ) {
                            if ( orientation == 0 ) {
                                g.drawImage( images[i], homeX, homeY + ( j++ * cellSize ) + FocusManager.scrollOffset, Graphics.TOP | Graphics.LEFT );
                            } else {
                                g.drawImage( images[i], homeX + ( j++ * cellSize ), homeY + FocusManager.scrollOffset, Graphics.TOP | Graphics.LEFT );
                            }
                        }
                    }
                    if ( icon != null ) {
                        g.drawImage( icon, xPos, yPos, Graphics.TOP | Graphics.LEFT );
                    }
                }
            } else {
                if ( items != null ) {
                    if ( bgColor != null ) {
                        g.setColor( bgColor[0], bgColor[1], bgColor[2] );
                        g.fillRect( clipX, clipY + FocusManager.scrollOffset, itemWidth, height );
                    }
                    for ( int i = scrollOffset ; i < scrollOffset + windowSize ; i++ ) {
                        if ( i < items.length && items[i] != null ) {
                            // Labels are kept hidden and shown only for their own paint call.
                            items[i].setVisible( true );
                            items[i].paint( g );
                            items[i].setVisible( false );
                            if ( bgColor != null ) {
                                g.setColor( 121, 91, 74 );
                                g.drawRect( clipX, clipY + ( ( i - scrollOffset ) * cellSize ) + FocusManager.scrollOffset, itemWidth, cellSize );
                            }
                        }
                    }
                }
                if ( isFocused() || isEditing() ) {
                    if ( icon != null ) {
                        g.drawImage( icon, xPos, yPos + FocusManager.scrollOffset, Graphics.TOP | Graphics.LEFT );
                    } else {
                        g.setColor( 253, 76, 0 );
                        // Two rectangles one pixel apart form a two-pixel frame.
                        g.drawRect( xPos, yPos + FocusManager.scrollOffset, itemWidth, cellSize );
                        g.drawRect( xPos + 1, yPos + 1 + FocusManager.scrollOffset, itemWidth - 2, cellSize - 2 );
                    }
                }
            }
            // The caller's clip is restored before the hint bar, since the branches above may have
            // changed it.
            g.setClip( clipLeft, clipTop, w, h );
            if ( isFocused() && infoBar != null ) {
                infoBar.paint( g );    
            }
        }
        if ( !super.fixedPosition )
            FocusManager.scrollOffset = prevOffset;
    }
    
    /**
     * Sets the special codes sent for each option in this picker.
     * 
     * @param codes the list of codes
     */
    public final void setCodes( int[] codes ) {
        this.codes = codes;
    }

    /**
     * Returns the label currently being displayed by this picker.
     * 
     * @return the current label
     */
    public final String getCurrentLabel() {
        // selectedIndex must lie within labels.
        if ( labels == null || labels[selectedIndex] == null ) {
            return "";
        }
        return labels[selectedIndex];
    }
    
    /**
     * Changes the string of text shown in the hint bar.
     */
    private void updateHint() {
        if ( infoBar != null ) {
            // An index past the end of hints shows an empty hint. selectedIndex must not be
            // negative here.
            infoBar.setText( hints.length > selectedIndex ? hints[selectedIndex] : "" );
        }
    }
    
    /**
     * Returns the currently selected item index
     * @return the selected index
     */
    public final int getSelected() {
        return selectedIndex;        
    }
    
    /**
     * Sets the index of the selected item in this picker.
     * 
     * @param selected the new index for the selected item
     */
    public final void setSelected( int selected ) {
        // Out-of-range indices are ignored. The strip and hint are not updated.
        if ( selected >= imageCount || selected < 0 ) {
            return;
        }
        selectedIndex = selected;
        updateWindow();
    }

    /**
     * Rotates the strip of items in the widget.
     */
    private void rotateStrip() {
        
        // Forward drops the head and appends a copy of the new second element. [c2, c0, c1, c2,
        // c0] becomes [c0, c1, c2, c0, c1]. Backward mirrors this. Both keep the strip cyclic and
        // its length fixed.
        if ( direction == 1 ) {
            strip.removeElementAt( 0 );
            Object o = strip.elementAt( 1 );
            strip.addElement( o );
        } else if ( direction == -1 ) {
            strip.removeElementAt( strip.size() - 1 );
            Object o = strip.elementAt( strip.size() - 2 );
            strip.insertElementAt( o, 0 );
        }
    }
    
    /**
     * Adds a child picker to the currently selected item.
     * 
     * @param codes the list of special codes identifying each option 
     * @param img the name of the image file for the sub-options
     * @param hints the text to display on the infobar while navigating
     * @param index the index of item to attach the sub-picker to
     */
    public final void addChild( int[] codes, String img, String[] hints, int index ) {
        // The array is sized once, by imageCount at the first call, and the index is clamped into
        // it.
        if ( subPickers == null )
            subPickers = new Picker[imageCount];
        if ( index < 0 ) {
            index = 0;
        } else if ( index >= subPickers.length ) {
            index = subPickers.length - 1;
        }
        int or;
        int x, y;
        if ( orientation == 0 ) {
            or = 1;
            x = xPos + cellSize;
            y = yPos;
        } else {
            or = 0;
            x = xPos;
            y = yPos - cellSize;
        }
        // The child is perpendicular to this picker and one cell from the cursor: to the right of
        // a vertical picker, above a horizontal one. It takes the cursor position at the time of
        // the call. Its counts all equal the number of codes.
        Picker picker = new Picker( "/iconhigh.png", img, null, ',', hints, new int[] { 253, 76, 0 }, 
                                        or, codes.length, codes.length, codes.length, 0, 
                                        x, y, x, y, 20, 0, 1, 1, 
                                        false, false, null, highlightColor );
        picker.setCodes( codes );
        picker.attachParent( this );
        // The child shares this picker's hint bar, so its hints replace the parent's while it has
        // control.
        picker.setInfoBar( infoBar );
        picker.setEditing( true );
        subPickers[index] = picker;
    }
    
    /**
     * Called only when this widget becomes a nested widget.
     * 
     * @param p the parent picker
     */
    final void attachParent( Picker p ) {
        this.nested = true;
        this.parent = p;
        if ( images == null ) return;
        // A nested picker clips to its whole list, not a window. A vertical one grows upward, so 3
        // images with cellSize 20 at anchorY 100 clip from 60 to 120.
        if ( orientation == 0 ) {
            clipW = images[0].getWidth();
            clipH = cellSize * images.length;
            clipX = this.anchorX;
            clipY = anchorY - (clipH - this.cellSize);
            height = clipH;
            width = clipW;
        } else {
            clipW = cellSize * images.length;
            clipH = images[0].getHeight();
            clipX = this.anchorX - (clipW - this.cellSize);
            clipY = this.anchorY;
            height = clipH;
            width = clipW;
        }
    }
    
    /**
     * Called from the parent picker when highlighting or unhighlighting occurs.
     */
    final void setChildHighlight( boolean h ) {
        // Non-nested pickers ignore highlight changes.
        if ( nested ) {
            childHighlight = h;
        }
    }
    
    /**
     * Selects the last item in this picker.
     */
    final void selectLast() {
        // The window and hint are not updated.
        selectedIndex = imageCount - 1;
    }
    
    /**
     * Select the first item in this picker.
     */
    final void selectFirst() {
        selectedIndex = 0;
    }

    /**
     * Sets the info bar for this picker.
     * 
     * @param infoBar a reference to the info bar
     */
    final void setInfoBar( ScrollingText infoBar ) {
        this.infoBar = infoBar;
    }
    
    public final int getChildSelected() {
        // addChild must have been called first. -1 means the selected item has no sub-picker.
        return subPickers[selectedIndex] != null ? subPickers[selectedIndex].getSelected() : -1;
    }
    
    public final int getCount() {
        return imageCount;
    }
    
    public final void setOffsetX( int offset ) {
        offsetX = offset;
        // Only a negative offset widens the clip. clipX 10 with offset -4 gives 6.
        clipX = Math.min( clipX, clipX + offsetX );
    }
    
    public final void setOffsetY( int offset ) {
        offsetY = offset;
        clipY = Math.min( clipY, clipY + offsetY );
    }
    
    public final void setCellExtent( int ext ) {
        cellExtent = ext;
        // The clip grows to cover the extent along the list axis and never shrinks.
        if ( orientation == 1 ) {
            clipW = Math.max( clipW, cellExtent );
        } else {
            clipH = Math.max( clipH, cellExtent );
        }
    }
    
    public final int getWidth() {
        // A picker that does not loop reports its label width, which is 0 for an image picker.
        return !looping ? itemWidth : width;
    }
}
