package gui;

import app.ChatController;

import javax.microedition.lcdui.Graphics;

public final class FontRenderer {

	public FontRenderer(String mapRes, String setRes, String offsetRes, ChatController controller, int min, int max) {
	}

	public final int[] loadGlyphs(String str, boolean reverse) {
		return new int[0];
	}

	public final void drawGlyphs(Graphics g, int[][] lines, int x, int y, int width, int anchor) {
	}

	public final int measureGlyphs(int[] str, int first, int num) {
		return 0;
	}

	public final int stringWidth(String str) {
		return 0;
	}

	public final int fontHeight() {
		return 0;
	}

	public final int fontBaseline() {
		return 0;
	}

	public final int fontDescent() {
		return 0;
	}

	public final void releaseFonts() {
	}
}
