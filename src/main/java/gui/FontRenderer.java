package gui;

import app.ChatController;
import app.Mabber20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text with a bitmap font: one PNG strip holding all glyphs side by side.
 */
public final class FontRenderer {
	private Image strip;
	// the characters in glyph order
	private String map;
	// strip column of each glyph, and the strip width behind the last one
	private int[] columns;
	private int height;
	private int baseline;

	/**
	 * Loads the font.
	 *
	 * @param mapRes     the characters in glyph order (UTF-8)
	 * @param setRes     image container holding the glyph strip
	 * @param offsetRes  height, baseline and strip column of each glyph (shorts)
	 * @param min        splash progress before loading
	 * @param max        splash progress after loading
	 */
	public FontRenderer(String mapRes, String setRes, String offsetRes, ChatController controller, int min, int max) {
		Hashtable images = new Hashtable();
		Mabber20.loadImages(setRes, images, min, max);
		// Only one image is used, so the container should hold just the strip; with several,
		// Hashtable order decides which comes first.
		strip = (Image) images.elements().nextElement();
		try {
			InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(mapRes), "UTF-8");
			StringBuffer chars = new StringBuffer();
			int c;
			while ((c = reader.read()) != -1) chars.append((char) c);
			reader.close();
			map = chars.toString();
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(offsetRes));
			height = in.readShort();
			baseline = in.readShort();
			// One extra entry so glyph i is columns[i + 1] - columns[i] wide. For columns 0, 5, 9
			// and a strip 14 wide, the glyphs are 5, 4 and 5 pixels.
			columns = new int[map.length() + 1];
			for (int i = 0; i < map.length(); i++) columns[i] = in.readShort();
			columns[map.length()] = strip.getWidth();
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Maps a string to glyph indices, -1 for characters the font lacks.
	 */
	public final int[] loadGlyphs(String str, boolean reverse) {
		// A null string gives no glyphs and measures 0.
		if (str == null) str = "";
		int[] glyphs = new int[str.length()];
		for (int i = 0; i < glyphs.length; i++)
			glyphs[i] = map.indexOf(str.charAt(reverse ? glyphs.length - 1 - i : i));
		return glyphs;
	}

	/**
	 * Draws lines of glyphs, line i at y + i * fontHeight(); width is the box
	 * the lines are aligned in for HCENTER and RIGHT.
	 */
	public final void drawGlyphs(Graphics g, int[][] lines, int x, int y, int width, int anchor) {
		for (int i = 0; i < lines.length; i++) {
			int[] line = lines[i];
			if (line == null) continue;
			int dx = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				// A line wider than width gets a negative offset and starts left of x.
				dx += (width - measureGlyphs(line, 0, line.length)) / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				dx += width - measureGlyphs(line, 0, line.length);
			}
			for (int j = 0; j < line.length; j++) {
				// Characters the font lacks are skipped and take no space.
				if (line[j] < 0) continue;
				int w = columns[line[j] + 1] - columns[line[j]];
				g.drawRegion(strip, columns[line[j]], 0, w, height, Sprite.TRANS_NONE, dx, y + i * height, Graphics.TOP | Graphics.LEFT);
				dx += w;
			}
		}
	}

	/**
	 * Width of num glyphs from first on.
	 */
	public final int measureGlyphs(int[] str, int first, int num) {
		int width = 0;
		// A count running past the end of the array stops at the last glyph.
		for (int i = first; i < first + num && i < str.length; i++)
			if (str[i] >= 0) width += columns[str[i] + 1] - columns[str[i]];
		return width;
	}

	public final int stringWidth(String str) {
		int[] glyphs = loadGlyphs(str, false);
		return measureGlyphs(glyphs, 0, glyphs.length);
	}

	public final int fontHeight() {
		return height;
	}

	public final int fontBaseline() {
		return baseline;
	}

	public final int fontDescent() {
		return height - baseline;
	}

	public final void releaseFonts() {
		strip = null;
	}
}
