/*
 * Draws one image loaded at construction, taking its height from the image; fixed items follow
 * FocusManager.scrollOffset.
 */
package gui;

import app.Mabber20;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends Widget {
	private Image image;
	/**
	 * Painting uses these, not Widget's x and y, so setY does not move the image.
	 */
	private int posX, posY;
	
	public ImageItem(String path, int x, int y, boolean fixed) {
		image = Mabber20.loadImage(path);
		posX = x;
		posY = y;
		height  = image.getHeight();
		fixedPosition = fixed;
	}
	
	public final void paint(Graphics g) {
		if (!visible) return;
		if (fixedPosition) {
			g.drawImage(image, posX, posY + FocusManager.scrollOffset, Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawImage(image, posX, posY, Graphics.LEFT | Graphics.TOP);
		}
	}
}
