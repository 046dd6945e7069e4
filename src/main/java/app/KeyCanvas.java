package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Collects key events into two bitmasks that the application polls. Soft keys -6, -7 and -8 use
 * bits 29, 30 and 31. Game actions use the bit of their action number. Digits 0-9 use bits 16-25,
 * '*' uses bit 10 and '#' uses bit 3.
 */
public final class KeyCanvas extends Canvas {

    /** The Mabber20 midlet */
    private Mabber20 owner;

    /** The Keys that are currently held down */
    private int heldKeys = 0;

    /** The keys that have been pressed, i.e. press events */
    private int pressedKeys = 0;

    /**
     * Creates a new KeyCanvas attached to an instance of the application
     *
     * @param inst The application
     */
    public KeyCanvas(Mabber20 inst) {
        setFullScreenMode(true);
        owner = inst;
    }

    /**
     * Paints the Canvas
     *
     * @param g The graphics to paint with
     */
    public final void paint(Graphics g) {
        Mabber20.paint(g);
    }

    /**
     * Called when the Canvas is hidden; clear all pressedKeys and heldKeys
     *
     */
    protected final void hideNotify() {
        // Release events may not arrive while the canvas is hidden. Clearing here keeps keys from
        // staying held afterwards.
        pressedKeys = 0;
        heldKeys = 0;
    }

    /**
     * Records both pressed and held keys
     *
     * @param keyCode
     */
    protected final void keyPressed(int keyCode) {
        // The left and right softkeys have special keycodes
        // that do not work with getGameAction
        int action = 0;
        // 1 << 31 is the sign bit, so a mask containing that soft key is a negative int. A press
        // is only recorded when its key is not already held, so repeated press events during one
        // hold count once.
        if(((keyCode == -6) || (keyCode == -7)) || (keyCode == -8)) {
            // get the masking key for the current softkey
            int softkeys = ((keyCode == -6)
                    ? 1 << 29
                    : ((keyCode == -7)
                    ? 1 << 30
                    : 1 << 31));

            // record the keypress for all keys that are not yet held down
            pressedKeys |= softkeys & (~heldKeys);

            // Add the current key
            heldKeys |= softkeys;

        } else { // Not a softkey
            // '#' and '*' never set a game action bit, even if they map to one. A digit that maps
            // to a game action sets both that action's bit and its digit bit.
            action = getGameAction(keyCode);
        }

        // Game actions use the bit given by their action number
        if((action != 0) && ((keyCode != Canvas.KEY_POUND) && (keyCode != Canvas.KEY_STAR))) {
            // record the keypress for all keys that are not yet held down
            pressedKeys |= (1 << action) & (~heldKeys);

            // Add the current key
            heldKeys |= (1 << action);
        }

        // Finally, the remaining keys: 0-9 aswell as * and #
        // 0-9 are assigned bits 16-25, * and # end up at bits 10 and 3
        if(((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9))
                || ((keyCode == Canvas.KEY_POUND) || (keyCode == Canvas.KEY_STAR))) {
            // record the keypress for all keys that are not yet held down
            pressedKeys |= (1 << (((keyCode - Canvas.KEY_NUM0) + 16))) & (~heldKeys);

            // Add the current key
            heldKeys |= (1 << ((keyCode - Canvas.KEY_NUM0) + 16));
        }
    }

    /**
     * Called when a key is released; mark the held key as released
     *
     * @param keyCode
     */
    protected final void keyReleased(int keyCode) {
        // The left and right softkeys have special keycodes
        // that do not work with getGameAction
        int action = 0;
        if(((keyCode == -6) || (keyCode == -7)) || (keyCode == -8)) {
            // get the masking key for the current softkey
            int softkeys = ((keyCode == -6)
                    ? 1 << 29
                    : ((keyCode == -7)
                    ? 1 << 30
                    : 1 << 31));

            heldKeys &= ~softkeys;

        } else { // Not a softkey
            action = getGameAction(keyCode);
        }

        // Game actions use the bit given by their action number
        if((action != 0) && ((keyCode != Canvas.KEY_POUND) && (keyCode != Canvas.KEY_STAR))) {
            // clear the current keys from the heldKeys
            heldKeys &= ~(1 << action);
        }

        // Finally, the remaining keys: 0-9 aswell as * and #
        if(((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9))
                || ((keyCode == Canvas.KEY_POUND) || (keyCode == Canvas.KEY_STAR))) {
            // clear the current keys from the heldKeys
            heldKeys &= ~(1 << (((keyCode - Canvas.KEY_NUM0) + 16)));
        }
    }

    /**
     * Returns the keys that are currently held down
     *
     * @return the keys we've got
     * So, the keystate raw data can be retrieved by doing key_bitmask & <mask>
     */
    public final int getHeldKeys() {
        return heldKeys;
    }

    /**
     * Returns the keys that have been pressed, clearing those pressed flags
     *
     * @return the pressed keys
     * So, the keystate raw data can be retrieved by doing key_bitmask & <mask>
     */
    public final int takePressedKeys() {
        int keys = pressedKeys;
        // This clears exactly the bits returned, so each press is reported to one caller only
        // once.
        pressedKeys &= ~keys;   // Clear - `keys` were not 'pressed` anymore
        return keys;
    }
}
