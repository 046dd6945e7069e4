/*
 * Shows a message in a bordered box, with an icon chosen by type above a wrapping, scrollable
 * Label. The constructor places the label below the icon and then takes the panel height from the
 * label. paint draws the label first and then paints over it: a filled strip behind the icon, the
 * label's scrollbar column, the icon, up and down arrows when the text overflows, and a double
 * outline. Key input goes to the label only while the panel is visible.
 */
package gui;

import app.Mabber20;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlertPanel extends Widget {
	
	private Label content = null;
	private Image alertIcon = null;
	private Image arrowUpIcon = null;
	private Image arrowDownIcon = null;
	private int titleHeight;
	
	public AlertPanel(String message, int x, int y, int w, int h, int type) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		
		String iconPath = null;
		
		if (type == 0) 
			iconPath = "/alert_info.png";
		else if (type == 1)
			iconPath = "/alert_confirm.png";
		else if (type == 2)
			iconPath = "/alert_error.png";
		else if (type == 3)
			iconPath = "/alert_warning.png";
		else if (type == 4)
			iconPath = "/alert_loading.png";
		alertIcon = Mabber20.loadImage(iconPath);
		arrowUpIcon = Mabber20.loadImage("/arrowup.png");
		arrowDownIcon = Mabber20.loadImage("/arrowdown.png");
		// The label starts below the icon and gets the remaining height, h minus the icon height.
		content = new Label(null, message, 
							   this.x, this.y+alertIcon.getHeight(), Graphics.TOP | Graphics.HCENTER, 
							   this.width, this.height-alertIcon.getHeight(), 
							   true, false, true, 0, false);
		content.setWrapping(true);
		titleHeight = content.getTitleHeight();
		// The panel height becomes the label's height, which leaves out the icon strip.
		this.height = content.getHeight();
	}
	
	public final void paint(Graphics g) {
		content.paint(g);
		g.setColor(0xfbd8c6);
		// Fills the icon strip, plus 2 px into the label, before the icon is drawn on top of it.
		g.fillRect(content.getX(), content.getY()-alertIcon.getHeight(), content.getWidth(), alertIcon.getHeight()+2);
		// Covers the label's scrollbar column, so the arrows below show scrolling instead.
		g.fillRect(content.getX()+content.getWidth()-content.getScrollbarWidth(), content.getY(), content.getScrollbarWidth(), content.getHeight());
		g.drawImage(alertIcon, this.x+this.width/2, this.y+titleHeight, Graphics.TOP | Graphics.HCENTER);
		
		if (content.getTotalHeight() > content.getViewHeight()) {
			g.drawImage(arrowUpIcon, this.x+this.width-2, this.y+titleHeight-2, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(arrowDownIcon, this.x+this.width-2, this.y+content.getHeight()+titleHeight, Graphics.TOP | Graphics.RIGHT);
		} 
		
		g.setColor(0xfd5e00);
		// The two rectangles, one pixel apart, form a 2 px border around the icon and the label.
		g.drawRect(content.getX(), content.getY()-alertIcon.getHeight(), content.getWidth(), content.getHeight()+alertIcon.getHeight());
		g.drawRect(content.getX()-1, content.getY()-1-alertIcon.getHeight(), content.getWidth()+2, content.getHeight()+2+alertIcon.getHeight());
	}
	
	public final void setMessage(String msg) {
		content.setText(msg);
	}
	
	public final void handleKeys(int downKeysMask, int upKeysMask) {
		if (this.isVisible())
			content.handleKeys(downKeysMask, upKeysMask);
 	}
}
