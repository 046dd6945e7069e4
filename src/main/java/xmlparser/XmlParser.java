package xmlparser;

import app.Mabber20;

import jabber.XmlHandler;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Parses an XML stream as it arrives, notifying its handler of
 * XML tags and content.
 */
public final class XmlParser {
  private Reader reader;
  private XmlHandler handler;
  private String rootName = null;

  private final CharMatcher lessThanMatcher = new CharMatcher() {
    public final boolean matches(int ch) { return ch == '<'; }
  };

  private final CharMatcher tagEndMatcher = new CharMatcher() {
    public final boolean matches(int ch) { return ch == '>' || ch == ' '; }
  };

  /**
   * Creates a new parser.
   * @param h a handler to notify when XML has been parsed
   */
  public XmlParser(XmlHandler h) {
    handler = h;
  }

  /**
   * Consumes characters through the first match. End of stream before any character throws
   * ParseEndException; later, it just ends the text.
   */
  private String readUntil(CharMatcher matcher)
    throws IOException, ParseEndException {
    StringBuffer buf = new StringBuffer();
    int quote = 0;
    int ch;

    ch = reader.read();
    if (ch == -1) throw new ParseEndException();

    // inside a tag the matcher is ignored from a quote to the same quote;
    // the quotes are kept (parseTag strips them from the values)
    while (ch != -1 && (quote != 0 || !matcher.matches(ch))) {
      if (matcher == tagEndMatcher && (quote == 0 ? ch == '"' || ch == '\'' : ch == quote)) {
        quote = quote == 0 ? ch : 0;
      }
      buf.append((char)ch);
      ch = reader.read();
    }

    // A terminating space stays in the result so parseTag can tell that more attributes follow. A
    // '<' or '>' is consumed and dropped.
    if (ch != '>' && ch != '<' && ch != -1) buf.append((char)ch);

    return buf.toString();
  }

  /**
   * Reads one tag in pieces ending at a space or '>'. For <a x="1"/> the pieces are "a " and
   * x="1"/, giving name a, x = 1 and close.
   */
  private void parseTag()
    throws IOException, ParseEndException {
    String tag;
    int start = 0;
    int end;
    boolean open = true;
    boolean close = false;
    String tagname = null;
    boolean spaceended;
    Hashtable attrs = null;
    int atStart;
    int atEnd;

    do {
      tag = readUntil(tagEndMatcher);
      atStart = 0;
      atEnd = tag.length();
      
      if (tag.startsWith("/")) {
        open = false;
        atStart++;
      }

      if (tag.endsWith("/")) {
        close = true;
        atEnd--;
      }

      if (tag.endsWith(" ")) {
        spaceended = true;
        atEnd--;
      }
      else {
        spaceended = false;
      }

      tag = tag.substring(atStart, atEnd);

      if (tagname == null) { // no tag name was set yet - this must be the tag name
        tagname = tag.toLowerCase();
      }
      else {
        if (attrs == null) {
          attrs = new Hashtable();
        }

        end = tag.length();
        int eq;
        if ((eq = tag.indexOf('=')) != -1) {
          String key = tag.substring(0, eq);
          start = eq + 1;
          if (start >= tag.length()) {
            attrs.put(key, "");
          }
          else {
            if (tag.charAt(start) == '"' || tag.charAt(start) == '\'') {
              start++;
            }
            if (end > start && tag.charAt(end - 1) == '"' || tag.charAt(end - 1) == '\'') {
              end--;
            }
            String val = tag.substring(start, end);
            attrs.put(key, Mabber20.decodeXmlEntities(val));
          }
        }
        else if (!spaceended) {
          break;
        }
      }
    }
    while (spaceended);

    // Processing instructions such as <?xml ...?> produce no events.
    if (tagname.startsWith("?")) return;

    tagname = tagname.toLowerCase();

    if (open) {
      // The first opened tag is the root; any end tag with that name ends parsing.
      if (rootName == null) rootName = tagname;
      // attrs is null when the tag has no attributes.
      handler.onStartTag(tagname, attrs);
    }

    // A self-closing tag reports both a start and an end.
    if (close || !open) {
      handler.onEndTag();
      if (rootName != null && tagname.equals(rootName)) {
        throw new ParseEndException();
      }
    }
  }

  private void parseText()
    throws IOException, ParseEndException {
    String text = readUntil(lessThanMatcher);
    text = Mabber20.decodeXmlEntities(text);
    handler.onText(text);
  }

  /**
   * Reads from a stream, notifying the associated handler in
   * real time when XML was received.
   */
  public final void parse(Reader r)
    throws IOException {
    reader = r;
    // End of stream or the root's end tag ends parsing normally; the reader is left open.
    try {
      // Text and tags alternate, so onText may get an empty string, as between adjacent tags.
      while (true) {
        parseText();
        parseTag();
      }
    }
    catch (ParseEndException e) { }
  }
}
