package gui;

import app.Mabber20;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ScrollingText is like a Label only it scrolls the text if necessary and has optional background image
 */

public final class ScrollingText extends Label {
    // Bounding rectangle of outer visible "box"
    private
    int left, top, barWidth, barHeight;

    // True if the text fits the bar and does not need to scroll
    private
    boolean scrolling = true;
    private
    int textWidth, scrollCounter = 0, scrollStep=2, scrollPause = 8;

    private
    Image background = null;

    // "System box" - that's the visible outer box.
    private
    boolean drawBackground = true;



    public ScrollingText(String text,
                         int x,int y,
                         int barWidth,
                         int barHeight,
                         boolean drawBg
    ) {
        super(null,
              text, x, y, Graphics.TOP | Graphics.LEFT, barWidth, barHeight,
              false /*boldFont*/,
              false /* italicFont*/ ,
              false /* underlineFont*/,
              0 /*huMode*/,
              drawBg);

        this.barHeight = barHeight;
        this.barWidth = barWidth;
        left = x;
        top = y;

        scrolling = needsScroll();
        drawBackground = drawBg;

        // white
        this.bgColor = 0xffffff;
    } // ScrollingText

    /**
     * Measures the text and tells whether it fits the bar without scrolling.
     *
     * @return true if the text fits, false if it has to scroll
     */
    private boolean needsScroll() {

        textWidth = Mabber20.stringWidth(getText(), font);

        if (textWidth + 3 < barWidth) return true; // fits
        return false; // has to scroll

    } // needsScroll

    /**
     * Scroll text (if necessary)
     */
    public final void tick() {
        if (scrolling) return;
        int x = getX();       // reads current position of this label in x-direction
        ++scrollCounter;
        if(scrollCounter>scrollPause)
        {
            if( scrollCounter == (scrollPause+1) ) // implement smooth reset
                setX( left );  // reset from previous position

            if (x + (textWidth) > ( (left + barWidth ) - (2*horizontalPadding) )){
                setX( (x - scrollStep));
            } else
                scrollCounter=0; //end scroll, reset
        }
    } // tick

    public final
    void setText(String text2) {
        super.setText(text2);

        scrolling = needsScroll();

        resetScroll();
    }

    //on reset just scroll text back to beginning
    public final
    void resetScroll(){
        setX(left);
        setY(top);
        scrollCounter=0;
    }

    public final void paint(Graphics g) {
        int prevClipLeft = g.getClipX();
        int prevClipTop = g.getClipY();
        int prevClipX = g.getClipWidth();
        int prevClipY = g.getClipHeight();
        int saved = 0;
        if( !fixedPosition )
        {
            // freeze display
            saved = FocusManager.scrollOffset;
            FocusManager.scrollOffset = 0;
        }
        if (drawBackground) {
            if (background == null) {
                // Set background color
                g.setColor(0xfbd8c6);

                g.fillRect(
                    left,
                    top + FocusManager.scrollOffset,
                    barWidth,
                    barHeight + 2 * verticalPadding
                );
                // Box border
                g.setColor(0x000000);
                g.drawRect(
                    left,
                    top + FocusManager.scrollOffset,
                    barWidth - 1,
                    barHeight + 2 * verticalPadding - 1
                );
            }
            else {
                g.drawImage(background, 0, 135, 0);

                g.setClip(prevClipLeft, prevClipTop, prevClipX, prevClipY); // actual clip rectangle size
            }
        } // drawBackground

        g.setClip(left, top, barWidth, barHeight);

        paintText(g);

        g.setClip(prevClipLeft, prevClipTop, prevClipX, prevClipY); // actual clip rectangle size


        if (!fixedPosition) {
            // restore display freeze state
            FocusManager.scrollOffset = saved;
        }

    } // paint

    public final
    void setImage(String bgImagePath) {
        background = Mabber20.loadImage(bgImagePath);
        drawBackground = true;
    }

    private
    void paintText(Graphics g) {
        if (glyphs == null) return; // nothing to display!

        int drawY = y;

        if (glyphs[0] != null) {
            // only the first line is drawn
            Mabber20.drawGlyphs(g,
                               new int[][]{glyphs[0]},
                               x + horizontalPadding + textOffset,
                               drawY + verticalPadding + FocusManager.scrollOffset,

                               textWidth - 2 * horizontalPadding,
                               align,
                               font
            );
        }
    } // paintText

    public final void setBackgroundVisible(boolean visible) {
        drawBackground = visible;

    }

    public final void setBarWidth(int maxCharsPerLine) {
        this.barWidth = maxCharsPerLine;
        scrolling = needsScroll();
    }

    public final
    int getBarWidth() {
        return barWidth;
    }

    public final
    int getLeft() {
        return left;
    }

    public final
    void setLeft(int leftVal) {
        x = leftVal;
        left = leftVal;
    }

}
