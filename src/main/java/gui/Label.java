/*
 * Shows text in an optional frame below an optional caption, and edits it from keypad key masks.
 * Each change to the text, width, padding or wrapping re-runs layout(), which rebuilds the glyph
 * lines and recomputes the height and scroll position; paint() and the key handling read those
 * lines. The multi-tap state and the picker overlays are static, so at most one Label owns each at
 * a time, and a key press on any label commits another label's pending character first.
 */
package gui;

import app.Mabber20;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * A text box with an optional caption row: shows text (wrapped, framed and
 * scrollable if wanted) and lets the user type text with the keypad.
 */
public class Label extends Widget {
	// laid-out lines of the shown text, as glyph indices
	protected int[][] glyphs;
	/**
	 * index of the font, passed to every Mabber20 measuring and drawing call.
	 */
	protected int font;
	protected int horizontalPadding = 2;
	protected int verticalPadding = 2;
	protected int bgColor = 0xfbd8c6;
	protected int textOffset = 0;
	/**
	 * anchor bits handed to drawGlyphs; setAlignment sets TOP with LEFT or HCENTER.
	 */
	protected int align;

	private static final int TITLE_SPACING = 2;
	private static final int SCROLLBAR = 5;

	// key 0 and 2-9 in multi-tap order; key 1 opens the character picker
	private static final String[] KEYS = {" 0", "", "abc2\u00e4", "def3", "ghi4", "jkl5", "mno6\u00f6", "pqrs7\u00df", "tuv8\u00fc", "wxyz9"};
	/**
	 * indexed by mode: 0 lower case, 1 capital after a sentence end, 2 upper case, 3 digits, 4
	 * opens the full text screen.
	 */
	private static final String[] MODES = {"abc", "Abc", "ABC", "0-9", "T9"};
	/**
	 * 35 characters, shown as 4 rows of 9 in the picker.
	 */
	private static final String CHARS = ".,?!'\"-()@/:;_+&%*=<>#\u20ac$\u00a3[]{}\\~^|\u00a7\u00b0";
	private static final String[] EMOTICONS = {":-)", ";-)", ":-(", ":-D", ":-P", ":-O", ":-*", ":'(", "8-)", ":-/", ":-|", "<3"};

	// one overlay (1 characters, 2 emoticons) and one pending multi-tap character at a time
	private static int overlay = 0;
	private static Label overlayOwner;
	/**
	 * last chosen item per overlay, indexed by overlay 1 or 2; being static, the choice is kept
	 * when the overlay opens again.
	 */
	private static int[] overlaySelection = new int[3];
	private static Label pendingOwner;
	/**
	 * digit of the pending character, -1 when there is none.
	 */
	private static int pendingKey = -1;
	private static int pendingIndex;
	private static long pendingTime;

	private String title;
	private String text;
	private boolean framed;
	private boolean editable;
	private boolean wrap;
	private int inputMode;
	private int mode;
	private int viewHeight;
	private int maxLines = 0;
	private int firstLine = 0;

	public Label(String title, String text, int x, int y, int align, int width, int height, boolean framed, boolean editable, boolean wrap, int inputMode, boolean fixedPosition) {
		this.title = title;
		this.text = (text == null) ? "" : text;
		this.x = x;
		this.y = y;
		this.align = align;
		this.width = width;
		this.viewHeight = height;
		this.framed = framed;
		this.editable = editable;
		this.wrap = wrap;
		this.inputMode = inputMode;
		// phone-number fields start in digit mode and only toggle between modes 3 and 4.
		this.mode = (inputMode == 3) ? 3 : 0;
		this.fixedPosition = fixedPosition;
		font = Mabber20.font;
		if (editable) setSelected(true);
		// must run here, since paint and every height getter read glyphs, which is null until
		// then.
		layout();
	} // Label

	// splits the shown text into lines of glyphs
	private void layout() {
		String s = text;
		// masks every character as '*', except that the last one stays readable while it is the
		// pending multi-tap character; commitPending re-runs layout to hide it.
		if (inputMode == 5) {
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < s.length(); i++)
				b.append((pendingOwner == this && i == s.length() - 1) ? s.charAt(i) : '*');
			s = b.toString();
		}
		Vector v = new Vector();
		// without wrapping, the whole text, newlines included, forms a single line.
		if (!wrap) {
			v.addElement(load(s));
		} else {
			// width left for glyphs: the box minus padding on both sides, the indent and the
			// scrollbar strip.
			int avail = width - 2 * horizontalPadding - textOffset - getScrollbarWidth();
			int start = 0;
			// each pass lays out one paragraph up to the next '\n'; an empty paragraph still adds
			// an empty line, so empty text yields one line and glyphs is never empty.
			do {
				int end = s.indexOf('\n', start);
				if (end < 0) end = s.length();
				int[] g = load(s.substring(start, end));
				int from = 0;
				for (;;) {
					int n = 0, w = 0, space = -1;
					// greedy fill; the character check reads s at the glyph position, so it takes
					// one glyph per character.
					while (from + n < g.length && (w += Mabber20.measureGlyphs(g, from + n, 1, font)) <= avail) {
						if (s.charAt(start + from + n) == ' ') space = n;
						n++;
					}
					int next = n;
					// the paragraph overflows here; with avail 30 and 6-pixel glyphs, "ab cdef"
					// stops at n 5 with space 2, so the line is "ab" and the next one starts at
					// 'c'.
					if (from + n < g.length) {
						if (s.charAt(start + from + n) == ' ') {
							next = n + 1;
						} else if (space > 0) {
							n = space;
							next = space + 1;
						} else if (n == 0) {
							n = next = 1;
						}
					}
					int[] line = new int[n];
					System.arraycopy(g, from, line, 0, n);
					v.addElement(line);
					from += next;
					if (from >= g.length) break;
				}
				start = end + 1;
			} while (start <= s.length());
			while (maxLines > 0 && v.size() > maxLines) v.removeElementAt(v.size() - 1);
		}
		glyphs = new int[v.size()][];
		v.copyInto(glyphs);
		// keeps firstLine between 0 and the last scroll position, for example after the text got
		// shorter.
		firstLine = Math.max(0, Math.min(firstLine, glyphs.length - visibleLines()));
		height = getTitleHeight() + boxHeight();
	} // layout

	private int[] load(String s) {
		int[] g = Mabber20.loadGlyphs(s, false);
		return (g == null) ? new int[0] : g;
	}

	private int lineHeight() {
		return Math.max(1, Mabber20.fontHeight(font));
	}

	// at least one line high
	private int boxHeight() {
		return Math.max(viewHeight, getViewHeight()) + 2 * verticalPadding;
	}

	private int visibleLines() {
		// at least one line even when viewHeight is 0 or below a line height.
		return Math.max(1, viewHeight / lineHeight());
	}

	public String getText() {
		return text;
	}

	public void setText(String s) {
		// drops the pending character so a later press of the same key does not cut the last
		// character of the new text.
		if (pendingOwner == this) pendingOwner = null;
		text = (s == null) ? "" : s;
		firstLine = 0;
		layout();
	}

	// the text typed in the T9 screen
	public final void setValue(String s) {
		setText(s);
		scrollToEnd();
	}

	public void paint(Graphics g) {
		if (!visible) return;
		// fixed-position labels move with FocusManager.scrollOffset.
		int top = y + (fixedPosition ? FocusManager.scrollOffset : 0);
		if (getTitleHeight() > 0) {
			Mabber20.drawGlyphs(g, new int[][] {load(title)}, x, top, width, Graphics.TOP | Graphics.LEFT, font);
			top += getTitleHeight();
		}
		int boxHeight = boxHeight();
		if (framed) {
			g.setColor(bgColor);
			g.fillRect(x, top, width, boxHeight);
			g.setColor(0);
			g.drawRect(x, top, width - 1, boxHeight - 1);
		}
		// the clip is saved and restored so the text stays inside the frame while the scrollbar
		// and overlays use the caller's clip.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(x + 1, top + 1, width - 2, boxHeight - 2);
		int avail = width - 2 * horizontalPadding - textOffset - getScrollbarWidth();
		int tx = x + horizontalPadding + textOffset;
		int lines = Math.min(visibleLines(), glyphs.length - firstLine);
		int[][] shown = new int[lines][];
		System.arraycopy(glyphs, firstLine, shown, 0, lines);
		int[] last = glyphs[glyphs.length - 1];
		// layout always leaves a last line; e.g. with avail 80 and a 100-pixel entry, the text
		// below shifts 20 pixels left.
		int lastWidth = Mabber20.measureGlyphs(last, 0, last.length, font);
		if (editable && !wrap && lastWidth > avail) tx -= lastWidth - avail; // keep the end of a long entry in view
		Mabber20.drawGlyphs(g, shown, tx, top + verticalPadding, avail, align, font);
		// the cursor shows only when the last line is on screen, and not in mode 4, where typing
		// happens on another screen.
		if (editable && focused && mode != 4 && glyphs.length - firstLine <= lines) {
			// cursor behind the last character
			int cy = top + verticalPadding + (glyphs.length - 1 - firstLine) * lineHeight();
			g.setColor(0);
			g.drawLine(tx + lastWidth, cy, tx + lastWidth, cy + lineHeight() - 1);
		}
		g.setClip(clipX, clipY, clipW, clipH);
		if (framed && glyphs.length > visibleLines()) {
			int barX = x + width - SCROLLBAR;
			// box 40 with 3 of 10 lines visible gives a 12-pixel thumb, whose top runs from 0 to
			// 28 as firstLine goes from 0 to 7.
			int thumb = Math.max(3, boxHeight * visibleLines() / glyphs.length);
			g.setColor(0xffffff);
			g.fillRect(barX, top, SCROLLBAR, boxHeight);
			g.setColor(0);
			g.drawRect(barX, top, SCROLLBAR - 1, boxHeight - 1);
			g.fillRect(barX + 1, top + (boxHeight - thumb) * firstLine / (glyphs.length - visibleLines()), SCROLLBAR - 2, thumb);
		}
		if (editable && focused) {
			// input mode indicator at the top right
			g.setColor(0xffffff);
			g.fillRect(105, 1, 22, 12);
			g.setColor(0);
			g.drawRect(105, 1, 21, 11);
			Mabber20.drawGlyphs(g, new int[][] {load(MODES[mode])}, 105, 2, 22, Graphics.TOP | Graphics.HCENTER, font);
		}
		if (overlay != 0 && overlayOwner == this) {
			// character picker or emoticons
			int n = (overlay == 1) ? CHARS.length() : EMOTICONS.length;
			int cols = (overlay == 1) ? 9 : 4;
			// 12-pixel cells for 9 columns, 27 for 4; rows are n / cols rounded up.
			int cw = 108 / cols, ch = lineHeight() + 4;
			g.setColor(0xffffff);
			g.fillRect(10, 40, cols * cw, ((n + cols - 1) / cols) * ch);
			for (int i = 0; i < n; i++) {
				int cx = 10 + (i % cols) * cw, cy = 40 + (i / cols) * ch;
				if (i == overlaySelection[overlay]) {
					g.setColor(0xfd5e00);
					g.fillRect(cx, cy, cw, ch);
				}
				String item = (overlay == 1) ? CHARS.substring(i, i + 1) : EMOTICONS[i];
				Mabber20.drawGlyphs(g, new int[][] {load(item)}, cx, cy + 2, cw, Graphics.TOP | Graphics.HCENTER, font);
			}
			g.setColor(0);
			g.drawRect(10, 40, cols * cw - 1, ((n + cols - 1) / cols) * ch - 1);
		}
	} // paint

	// commits a pending multi-tap character after about a second
	public void tick() {
		if (pendingOwner == this && System.currentTimeMillis() - pendingTime > 1000) commitPending();
	}

	private static boolean key(int mask, int action, int digit) {
		// an arrow bit counts only while the digit bit of the same key is clear.
		return ((mask & action) != 0) && ((mask & digit) == 0);
	}

	public void handleKeys(int pressed, int held) {
		int digit = -1;
		// digit d is the bit 0x10000 << d; with several set, the highest wins.
		for (int d = 0; d < 10; d++)
			if ((pressed & (0x10000 << d)) != 0) digit = d;
		// each second mask is a digit bit (2 up, 8 down, 4 left, 6 right, 5 fire), so a press that
		// also reports that digit counts as the digit.
		boolean up = key(pressed, 2, 0x40000), down = key(pressed, 0x40, 0x1000000);
		boolean left = key(pressed, 4, 0x100000), right = key(pressed, 0x20, 0x400000), fire = key(pressed, 0x100, 0x200000);
		// any press except the same digit on the owning label commits first, so cycling stays
		// within one key.
		if (pressed != 0 && (pendingOwner != this || digit != pendingKey)) commitPending();
		if (overlay != 0 && overlayOwner == this) {
			int n = (overlay == 1) ? CHARS.length() : EMOTICONS.length;
			int cols = (overlay == 1) ? 9 : 4;
			// moves in the grid with wrap-around: up from item 2 of 35 gives 28, down from 30
			// gives 4.
			int step = left ? -1 : right ? 1 : up ? -cols : down ? cols : 0;
			overlaySelection[overlay] = (overlaySelection[overlay] + step + n) % n;
			if (up || down) setLocked(true);
			if (fire && overlay == 1) {
				hideCharPicker();
				insertChar();
			} else if (fire) {
				hideEmoticons();
				insertEmoticon();
			} else if ((pressed & 0x80000000) != 0) {
				// the top bit closes the overlay without inserting.
				overlay = 0;
			}
			// while an overlay is open, no key reaches the text.
			return;
		}
		if (up || down) {
			// scroll one line; stay locked while the position changes
			int old = firstLine;
			// at either end firstLine stays put, which unlocks.
			firstLine = Math.max(0, Math.min(firstLine + (up ? -1 : 1), glyphs.length - visibleLines()));
			setLocked(firstLine != old);
			return;
		}
		if (!editable) return;
		if ((pressed & 0x80000000) != 0) {
			// deletes through setValue, which also scrolls to the end.
			if (text.length() > 0) setValue(text.substring(0, text.length() - 1));
		} else if ((pressed & 8) != 0) {
			mode = (inputMode == 3) ? 7 - mode : (mode + 1) % 5;
		} else if (digit >= 0 && mode == 4) {
			TextInputScreen screen = new TextInputScreen(this, (inputMode == 3) ? TextField.PHONENUMBER : (inputMode == 5) ? TextField.ANY | TextField.PASSWORD : TextField.ANY);
			screen.setString(text);
			Mabber20.setScreen(screen);
		} else if (digit >= 0 && mode == 3) {
			append(String.valueOf(digit));
		} else if (digit == 1) {
			overlay = 1;
			overlayOwner = this;
		} else if (digit >= 0) {
			// multi-tap: the same key again replaces the pending character by the next one
			String keys = KEYS[digit];
			// pendingKey equals digit here, since any other key was committed above; key 2 pressed
			// six times gives a, b, c, 2, ä, then a again.
			if (pendingOwner == this) {
				pendingIndex = (pendingIndex + 1) % keys.length();
				text = text.substring(0, text.length() - 1);
			} else {
				pendingIndex = 0;
			}
			char c = keys.charAt(pendingIndex);
			// the check sees the text without the character being replaced.
			if (mode == 2 || (mode == 1 && (text.length() == 0 || text.endsWith(". ") || text.endsWith("! ") || text.endsWith("? "))))
				c = Character.toUpperCase(c);
			pendingOwner = this;
			pendingKey = digit;
			pendingTime = System.currentTimeMillis();
			append(String.valueOf(c));
		}
	} // handleKeys

	private void append(String s) {
		text = text + s;
		layout();
		scrollToEnd();
	}

	private static void commitPending() {
		Label owner = pendingOwner;
		pendingOwner = null;
		pendingKey = -1;
		// re-runs layout so a masked field hides the committed character.
		if (owner != null) owner.layout();
	}

	public final void setWrapping(boolean wrap) {
		this.wrap = wrap;
		layout();
	}

	public final void setMaxLines(int lines) {
		maxLines = lines;
		layout();
	}

	public final int getLineCount() {
		return glyphs.length;
	}

	// 0 left, 1 centred
	public final void setAlignment(int alignment) {
		align = (alignment == 1) ? (Graphics.TOP | Graphics.HCENTER) : (Graphics.TOP | Graphics.LEFT);
	}

	// there is only the one font style
	public final void setStyle(int style) {
	}

	public final void setTextOffset(int indent) {
		textOffset = indent;
		layout();
	}

	public final void setVerticalPadding(int padding) {
		verticalPadding = padding;
		layout();
	}

	public final int getTitleSpacing() {
		return TITLE_SPACING;
	}

	// height of what is shown: caption, box or text
	public final int getLabelHeight() {
		// unframed, only lines that fill the view count: one 12-pixel line in a 36-pixel view
		// gives the title height plus 16.
		return framed ? height : getTitleHeight() + Math.min(getTotalHeight(), getViewHeight()) + 2 * verticalPadding;
	}

	public final int getTotalHeight() {
		return glyphs.length * lineHeight();
	}

	public final int getViewHeight() {
		return visibleLines() * lineHeight();
	}

	public final int getScrollbarWidth() {
		// only wrapped framed boxes reserve the strip, since unwrapped text is one line.
		return (framed && wrap) ? SCROLLBAR : 0;
	}

	// height of the caption row, 0 without a title
	public final int getTitleHeight() {
		return (title == null || title.length() == 0) ? 0 : Mabber20.fontHeight(font) + TITLE_SPACING;
	}

	public final void scrollToEnd() {
		firstLine = Math.max(0, glyphs.length - visibleLines());
	}

	public final void scrollToTop() {
		firstLine = 0;
	}

	public final boolean hasInputModeIcon() {
		return editable;
	}

	public final void showEmoticons() {
		// a pending character is committed before the emoticons open.
		commitPending();
		overlay = 2;
		overlayOwner = this;
	}

	// inserts the character last chosen in the picker
	public final void insertChar() {
		append(CHARS.substring(overlaySelection[1], overlaySelection[1] + 1));
	}

	public final void insertEmoticon() {
		append(EMOTICONS[overlaySelection[2]]);
	}

	public static boolean isInputActive() {
		// true while any label has an open overlay or an uncommitted character.
		return overlay != 0 || pendingOwner != null;
	}

	public static boolean isCharPickerShown() {
		return overlay == 1;
	}

	public static void hideCharPicker() {
		if (overlay == 1) overlay = 0;
	}

	public static boolean isEmoticonsShown() {
		return overlay == 2;
	}

	public static void hideEmoticons() {
		if (overlay == 2) overlay = 0;
	}
} // Label
