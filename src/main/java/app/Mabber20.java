package app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import gui.FontRenderer;

/**
 * MIDlet entry point. Most state is static, so other classes reach the controller, the font
 * renderer and the text helpers without holding the instance.
 */
public class Mabber20 extends MIDlet {

	private KeyCanvas    canvas;

	private static ChatController controller = null;
	
	private static Hashtable imageCache = new Hashtable();

	private static Hashtable fontCache = new Hashtable();
	
	private static Hashtable processedFontCache = new Hashtable();
	
	private static Random    random = new Random();
	private static FontRenderer fontRenderer;
        /**
         * Number of the font the renderer currently serves. The glyph draw and measure methods act
         * only when their font argument equals it; otherwise they draw nothing or return 0.
         */
        public static int font=0;
	private static Mabber20 instance;

	/*
	 *  init of member variables and creation of Canvas 
	 */
	public Mabber20() {
		instance = this;
		canvas = new KeyCanvas(this);
	}

	/* 
	 *  app starts and is brought into foreground
	 */  
	protected void startApp() throws MIDletStateChangeException {
		// No current displayable means this is the first start.
		if (Display.getDisplay(this).getCurrent() == null) {
			// app is started for the first time
			controller = new ChatController(this, canvas);
			Display.getDisplay(this).setCurrent(canvas);
			controller.start();
		// app was brought to background and is activated by user
		} else {
			// Disconnected, ready for reconnection
			if(!controller.isConnected() && ChatController.getState() == 11) {
				controller.stop();
				// References are cleared before System.gc so the old canvas and controller can be
				// collected before their replacements are built.
				controller = null;
				canvas = null;
				System.gc();
				canvas = new KeyCanvas(this);
				controller = new ChatController(this, canvas);
				Display.getDisplay(this).setCurrent(canvas);
				controller.start();	
			}
			// reconnection not needed, just bring back to foreground
			else {
				Display.getDisplay(this).setCurrent(canvas);
				controller.resume();
			}
		}
	}

	public static void initFonts(int min, int max) {
		fontRenderer = new FontRenderer("/fontmap.res", "/font.set", "/font_offset.res", controller, min, max);
	}
	
	public static void releaseFonts() {
		fontRenderer.releaseFonts();
	}

	/* 
	 *  app pauses, will not be visible anymore
	 */
	protected void pauseApp() {
		if (controller != null)
			controller.pause();
	}

	/*
	 *  MIDlet is stopped by exit request
	 */ 
	protected void destroyApp(boolean unconditional) {
		if (controller != null)
			controller.stop();
	}

	public static void setScreen(Displayable s) {
		Display.getDisplay(instance).setCurrent(s);
	}
	
	public static void paint(Graphics g) {
		if (controller != null)
			controller.paint(g);
	}
	
	public static Image loadImage(String file) {
		// Returns null when the file is neither cached nor loadable.
		Image img = null;
		if ((img = (Image) imageCache.get(file)) == null) {
			try {
				img = Image.createImage(file);
			} catch (IOException e) {
				System.err.println("Could not load Image : " + file);
			}
		}
		return img;
	} 
	
	public static void putImage(String key, Image img, Hashtable hashtable) {
		hashtable.put(key, img);
	}

	public static void loadImages(String resource, Hashtable cache, int min, int max) {
		readImageResources(resource, cache, min, max);
	}
	
	
	/**
	 * Resource layout: unsigned short entry count, unsigned short buffer size, then for each entry
	 * a UTF key, an unsigned short length and that many image bytes.
	 */
	private static void readImageResources(String filename, Hashtable cache, int min, int max) {

		InputStream res = controller.getClass().getResourceAsStream(filename);
		DataInputStream in = new DataInputStream(res);
		// Any failure ends the load quietly. Images added before it stay in the cache.
		try {
			int elem = in.readUnsignedShort();
			int buffsize = in.readUnsignedShort();
			// One buffer serves every entry, so no entry may be longer than buffsize. A longer one
			// makes readFully throw, which ends the load.
			byte[] buffer = new byte[buffsize];
			for (int i = 0; i < elem; i++) {
				String key = in.readUTF();
				int len = in.readUnsignedShort();
				in.readFully(buffer, 0, len);
				putImage(key, Image.createImage(buffer, 0, len), cache);
    			// Progress runs evenly from min to max, for example min 10, max 50 and 4 entries
    			// give 20, 30, 40, 50. With 0 entries the loop never divides.
    			controller.setLoadProgress(min + ((i+1)*(max-min) / elem));
				controller.setLoadProgress(min + ((i+1)*(max-min) / elem));

			}
		} catch (Exception e) {
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
 
	
	public static void clearImages() {
		imageCache.clear();
	}
	
	public static void sleep(int millis) {
		try {
			// Zero or negative values return at once, and an interrupt ends the sleep early
			// without notice.
			if (millis > 0)
				Thread.sleep(millis);
		} catch (InterruptedException e) {
			;
		}
	}
	
	/**
	 * Load string into fontrenderer
	 */
	public static int[] loadGlyphs(String str, boolean reverse) {
		// Null when no font renderer exists yet.
		int glyphs[] = null;
		if (fontRenderer != null)
			glyphs = fontRenderer.loadGlyphs(str, reverse);
		return glyphs;
	}
	
	/**
	 * Draws glyph lines with the font renderer if the given font is the
	 * current font.
	 *
	 * @param g          the graphics context
	 * @param str        the glyph lines to be drawn
	 * @param m          the font the drawing is meant for
	 */
	public static void drawGlyphs(Graphics g, int[][] str, int x, int y, int offset, int align, int m) {
            if(m==font) {
		if (fontRenderer != null) {
			fontRenderer.drawGlyphs(g, str, x, y, offset, align);
		}
            }
	}
	
	/**
	 * Measures character length 
	 */
	public static int measureGlyphs(int[] str, int first, int num, int m) {
		int len = 0;
                if(m==font){
		    if (fontRenderer != null) {
			    len = fontRenderer.measureGlyphs(str, first, num);
		    }
                 }
		return len;
	}

	/**
	 * Measures width of a string
     * @param str        string to be displayed
	 * @return           the width of the string
	 */
	public static int stringWidth(String str, int m) {
            if(m==font && fontRenderer != null) 
                return fontRenderer.stringWidth(str);
            return 0;
	}
	
	/**
	 * Measures font height in pixels. 
	 * @return           height in pixels.
	 */
	public static int fontHeight(int m) {
            if(m==font && fontRenderer != null) 
                return fontRenderer.fontHeight();
            return 0;
	}

	/**
	 * Measures font baseline in pixels. 
	 * @return           baseline in pixels.
	 */
	public static int fontBaseline(int m) {
            if(m==font && fontRenderer != null) 
                return fontRenderer.fontBaseline();
            return 0;
	}
	/**
	 * Measures font descent in pixels. 
	 * @return           descent in pixels.
	 */
	public static int fontDescent(int m) {
            if(m==font && fontRenderer != null) 
                return fontRenderer.fontDescent();
	    return 0;
	}
	
	/**
	 * wrapper for replace method in older J2ME versions
	 * @param source String which is to be searched
	 * @param regex String which has to be removed 
	 * @param replace String which substitutes regex
	 * @return String with all instances of regex replaced by replace
	 */
	public static String replaceAll(String source, String regex, String replace) {

		// Plain substring replacement, not a regular expression. Any null argument returns source
		// unchanged.
		if (source == null || regex == null || replace == null)
			return source;

		// indexOf treats the start -1 as 0. After each replacement the search resumes one
		// character past that match's start, so text from there on, including the inserted
		// replacement, is searched again.
		int pos = -1;

		while ((pos = source.indexOf(regex, pos)) != -1){
			String head;
			String tail;
			head = source.substring(0,pos);
			tail = source.substring(pos + regex.length(), source.length());          
			source = head;
			source = source + replace;
			source = source + tail;
			pos += 1;
		}
		return source;
	}

	
	/**
	 * Simple XHTML links (<a href="url">link</a>) are replaced by the link name
	 * plus (Link: url)
	 */
	public static String stripLinks(String str) {

		int s1 = 0, s2 = 0, e1 = 0;

		String link = null, name = null, begin = null, end = null;

		// The search ignores case, but the output keeps the original text. For example, `<a
		// href="x">y</a>` becomes `y (Link: x) `. The loop stops at the first anchor lacking `">`
		// or `</a>` and leaves the rest as is.
		while ((s1 = str.toLowerCase().indexOf("<a href=\"")) != -1) {

			e1 = str.toLowerCase().indexOf("\">", s1);

			if (e1 == -1 || (s2 = str.toLowerCase().indexOf("</a>", e1)) == -1) {
				break;
			}

			// 9 is the length of `<a href="`.
			link = str.substring(s1 + 9, e1).trim();

			name = str.substring(e1 + 2, s2);

			begin = str.substring(0, s1);

			end = str.substring(s2 + 4, str.length());

			str = begin + name + " (Link: " + link + ") " + end;
		}
		return str;
	}

	/**
	 * Remove images from xhtml text
	 */
	public static String stripImages(String str) {

		int begin = 0;
		int end = 0;
		int close = 0;

		String front = null;
		String back = null;

		// Removes everything from "<img " up to and including the next ">". An unclosed tag ends
		// the loop, leaving it and later images in place.
		while ((begin = str.toLowerCase().indexOf("<img ")) != -1) {

			close = str.toLowerCase().indexOf(">", begin);

			if (close == -1)
				break;

			end = close + 1;

			front = str.substring(0, begin);
			back = str.substring(end, str.length());

			str = front + back;
		}
		return str;
	}

	/**
	 * Returns null for null. &lt; and &gt; are decoded first, so escaped tags such as &lt;p&gt;
	 * are removed like real ones. &amp; is not decoded here.
	 */
	public static String decodeHtml(String str) {

		if (str == null)
			return null;

		// Replace xhtml entities
		str = replaceAll(str, "&lt;", "<");

		str = replaceAll(str, "&gt;", ">");

		str = replaceAll(str, "<strong>", "");
		str = replaceAll(str, "</strong>", "");

		str = replaceAll(str, "<tt>", "");
		str = replaceAll(str, "</tt>", "");

		str = replaceAll(str, "<ul>", "");
		str = replaceAll(str, "</ul>", "");

		str = replaceAll(str, "<p>", "");
		str = replaceAll(str, "</p>", "");

		str = replaceAll(str, "<li>", "-");
		str = replaceAll(str, "</li>", "\n");

		str = replaceAll(str, "<br>", "\n");
		str = replaceAll(str, "<br/>", "\n");
		str = replaceAll(str, "<br />", "\n");
		str = replaceAll(str, "<br clear=\"all\" />", "");

		str = replaceAll(str, "&auml;", "\344");
		str = replaceAll(str, "&Auml;", "\304");
		str = replaceAll(str, "&ouml;", "\366");
		str = replaceAll(str, "&Ouml;", "\326");
		str = replaceAll(str, "&uuml;", "\374");
		str = replaceAll(str, "&Uuml;", "\334");
		str = replaceAll(str, "&szlig;", "\337");
		str = replaceAll(str, "&apos;", "'");
		str = replaceAll(str, "&quot;", "\"");
		
		str = replaceAll(str, "&euro;", "Eur");

		str = replaceAll(str, "&nbsp;", " ");

		str = replaceAll(str, "&hellip;", "...");

		// Images and simple links are replaced too
		str = stripLinks(str);
		// Runs after the entity replacements, so links and images written as &lt;a ...&gt; or
		// &lt;img ...&gt; are stripped too.
		str = stripImages(str);

		// remove consecutive whitespaces
		while (str.indexOf("  ") != -1)
			str = replaceAll(str, "  ", " ");

		return str;

	}
	
	public static String decodeXmlEntities(String str) {
	    if (str == null)
	        return null;
	    str = replaceAll(str, "&quot;", "\"");
        str = replaceAll(str, "&apos;", "'");
        str = replaceAll(str, "&gt;", ">");
        str = replaceAll(str, "&lt;", "<");
        str = replaceAll(str, "&auml;", "\344");
        str = replaceAll(str, "&Auml;", "\304");
        str = replaceAll(str, "&ouml;", "\366");
        str = replaceAll(str, "&Ouml;", "\326");
        str = replaceAll(str, "&uuml;", "\374");
        str = replaceAll(str, "&Uuml;", "\334");
        str = replaceAll(str, "&szlig;", "\337");
        str = replaceAll(str, "&euro;", "EUR");
        
        str = replaceAll(str, "\u20AC", "EUR");
		// &amp; goes last so an escaped entity is unescaped only once: &amp;lt; becomes &lt;, not
		// <.
		str = replaceAll(str, "&amp;", "&");
        return str;
	}
	
	public static String escapeXml(String str)
	{
	    if (str == null)
	        return null;
	   
	    // & must be escaped first; escaping it after the others would turn the new &lt; into
	    // &amp;lt;.
	    str = replaceAll(str, "&", "&amp;");
	    str = replaceAll(str, "<", "&lt;");
	    str = replaceAll(str, ">", "&gt;");
	    str = replaceAll(str, "'", "&apos;");
	    str = replaceAll(str, "\"", "&quot;");
		return str;
	}
	
	/**
	 * Returns null for null and an empty array for "". A delimiter as the last character is not a
	 * split point, so "a,b," gives {"a","b"}, while "a,,b" gives {"a","","b"} and "ab" gives
	 * {"ab"}.
	 */
	public static String[] split(String str, char del) {

		if (str == null)
			return null;

		if (str.length() == 0)
			return new String[0];

		// default components
		int start = 0;
		int count = 0;

		// length of resulting string
		int len = str.length();

		// last index
		int n = -1;

		// One slot per character always holds every delimiter position.
		int index[] = new int[str.length()];

		// determine occurrences of delimitter in String
		while ((n = str.indexOf(del, n + 1)) != -1) {
			// A trailing delimiter only shortens the last part.
			if (n == str.length() - 1) {
				len = n;
				continue;
			}
			index[count] = n;
			count++;
		}

		// number of splits is number of delimitters + 1
		String s[] = new String[count + 1];

		// fill splits with String parts according to delimitter positions
		for (int i = 0; i < count; i++) {
			s[i] = str.substring(start, index[i]);
			start = index[i] + 1;
		}

		// fill in last String
		s[count] = str.substring(start, len);

		return s;

	}
	
	public final void quit() {
		// destroyApp stops the controller first; notifyDestroyed then tells the platform the
		// MIDlet has ended by itself.
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Returns "HH:mm" with zero padding, for example 9:05 gives "09:05".
	 */
	public static String currentTime() {
		// calculate current time
		TimeZone timezone = TimeZone.getTimeZone("GMT+01:00");
		long time = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance(timezone);
		calendar.setTime(new Date(time));
		StringBuffer buffer = new StringBuffer();
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		if (hours < 10) {
			buffer.append("0");
		}
		buffer.append(hours);
		int minutes = calendar.get(Calendar.MINUTE);
		if (minutes < 10) {
			buffer.append(":0");
		} else {
			buffer.append(":");
		}
		buffer.append(minutes);
		return buffer.toString();
	}

	/**
	 * Returns "yyyy-MM-ddTHH:mm:ssZ" with zero-padded fields.
	 */
	public static String currentDateTime() {
		// calculate current time
		TimeZone timezone = TimeZone.getTimeZone("GMT +01");
		long time = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance(timezone);
		calendar.setTime(new Date(time));
		StringBuffer buffer = new StringBuffer(String.valueOf(calendar.get(Calendar.YEAR)));
		// Calendar.MONTH counts from 0.
		int month = calendar.get(Calendar.MONTH) + 1;
		if (month < 10) {
			buffer.append("-0");
		} else {
			buffer.append("-");
		}
		buffer.append(month);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if (day < 10) {
			buffer.append("-0");
		} else {
			buffer.append("-");
		}
		buffer.append(day);
		int hours = calendar.get(Calendar.HOUR_OF_DAY);
		if (hours < 10) {
			buffer.append("T0");
		} else {
			buffer.append("T");
		}
		buffer.append(hours);
		int minutes = calendar.get(Calendar.MINUTE);
		if (minutes < 10) {
			buffer.append(":0");
		} else {
			buffer.append(":");
		}
		buffer.append(minutes);
		int seconds = calendar.get(Calendar.SECOND);
		if (seconds < 10) {
			buffer.append(":0");
		} else {
			buffer.append(":");
		}
		buffer.append(seconds);
		buffer.append("Z");
		return buffer.toString();
	}

	/**
	 * Returns "dd.MM.yyyy" with zero-padded day and month.
	 */
	public static String currentDate() {
		// calculate current time
		TimeZone timezone = TimeZone.getTimeZone("GMT+01:00");
		long time = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance(timezone);
		calendar.setTime(new Date(time));
		StringBuffer buffer = new StringBuffer();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		if (day < 10) {
			buffer.append("0");
		}
		buffer.append(day);
		int month = calendar.get(Calendar.MONTH) + 1;
		if (month < 10) {
			buffer.append(".0");
		} else {
			buffer.append(".");
		}
		buffer.append(month);
		buffer.append(".");
		int year = calendar.get(Calendar.YEAR);
		buffer.append(year);
		return buffer.toString();
	}

    /**
     * Converts user and domain part of a jid to lowercase,
     * the resource (if there is one) is kept as it is
     *
     * @param jid Full or bare jid
     * @return jid with lowercase user and domain
     */
    public static String normalizeAddress(String jid) {
        // Input without "@" comes back unchanged, case included. For example, "User@Host/Res"
        // becomes "user@host/Res".
        if (jid == null)
            return null;
        if (jid.indexOf("@") == -1)
            return jid;

        int pos1, pos2;
        String user = null, domain = null, resource = null;

        // extract username from jid
        pos1 = jid.indexOf("@");
        // extract resource (if there is one)
        pos2 = jid.indexOf('/');

        if (pos2 == -1) {
            user = jid.substring(0, pos1);
            domain = jid.substring(pos1 + 1, jid.length());
            return user.toLowerCase() + "@" + domain.toLowerCase();
        } else {
            user = jid.substring(0, pos1);
            domain = jid.substring(pos1 + 1, pos2);
            resource = jid.substring(pos2 + 1, jid.length());
            return user.toLowerCase() + "@" + domain.toLowerCase() + "/"
                    + resource;
        }
    }
	
}
