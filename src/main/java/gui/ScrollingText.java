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
    boolean fits = true;
    /**
     * scrollStep is pixels per tick, and scrollPause is the number of ticks held still before
     * moving.
     */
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
              false /*framed*/,
              false /* editable*/ ,
              false /* wrap*/,
              0 /*inputMode*/,
              drawBg);

        this.barHeight = barHeight;
        this.barWidth = barWidth;
        left = x;
        top = y;

        // Measured against the constructor's barWidth. setText and setBarWidth measure again.
        fits = textFits();
        drawBackground = drawBg;

        // white
        this.bgColor = 0xffffff;
    } // ScrollingText

    /**
     * Measures the text and tells whether it fits the bar without scrolling.
     *
     * @return true if the text fits, false if it has to scroll
     */
    private boolean textFits() {

        textWidth = Mabber20.stringWidth(getText(), font);

        // Keeps a 3 px margin, so with barWidth 100 text up to 96 px wide fits.
        if (textWidth + 3 < barWidth) return true; // fits
        return false; // has to scroll

    } // textFits

    /**
     * Scroll text (if necessary)
     */
    public final void tick() {
        // After scrollPause ticks the text snaps back to left, then shifts left by scrollStep per
        // tick. Once its right end is inside left + barWidth - 2*horizontalPadding the counter
        // resets and the pause starts over.
        if (fits) return;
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
    void setText(String text) {
        super.setText(text);

        fits = textFits();

        resetScroll();
    }

    //on reset just scroll text back to beginning
    public final
    void resetScroll(){
        setX(left);
        setY(top);
        scrollCounter=0;
    }

    /**
     * Uses the same scroll freeze as CheckGroup.paint.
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
                // The image is drawn at a fixed point, whatever left and top are.
                g.drawImage(background, 0, 135, 0);

                g.setClip(prevClipLeft, prevClipTop, prevClipWidth, prevClipHeight); // actual clip rectangle size
            }
        } // drawBackground

        // Scrolled text is hidden outside the bar.
        g.setClip(left, top, barWidth, barHeight);

        paintText(g);

        g.setClip(prevClipLeft, prevClipTop, prevClipWidth, prevClipHeight); // actual clip rectangle size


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

        // Only the first line is drawn.
        if (glyphs[0] != null) {
            // only the first line is drawn
            Mabber20.drawGlyphs(g,
                               new int[][]{glyphs[0]},
                               x + horizontalPadding + textOffset,
                               y + verticalPadding + FocusManager.scrollOffset,

                               textWidth - 2 * horizontalPadding,
                               align,
                               font
            );
        }
    } // paintText

    public final void setBackgroundVisible(boolean visible) {
        drawBackground = visible;

    }

    public final void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        fits = textFits();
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
        // Moves the text and the bar edge together. top and the scroll counter are not touched.
        x = leftVal;
        left = leftVal;
    }

}
