package jabber;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * an XML element of the jabber stream: a tag name, attributes,
 * child elements and text. Base class of all datablocks.
 */
public class Stanza {
  private String tagName = null;
  private Hashtable attributes = null;
  private Vector children = null;
  private String text = null;

  /**
   * creates a stanza whose tag is given by <code>getTagName()</code>
   */
  public Stanza() {
    // tagName stays null, so a subclass using this must override getTagName().
    this(null, null, null);
  }

  public Stanza(Stanza parent, Hashtable attributes) {
    this(null, parent, attributes);
  }

  /**
   * @param tagName the tag name
   * @param parent the enclosing stanza (the new stanza is not added to it)
   * @param attributes the attributes, may be null
   */
  public Stanza(String tagName, Stanza parent, Hashtable attributes) {
    this.tagName = tagName;
    this.attributes = attributes;
  }

  public String getTagName() {
    return tagName;
  }

  /**
   * @return the value of the attribute, or null if absent
   */
  public final String getAttribute(String key) {
    if (attributes == null) return null;
    return (String) attributes.get(key);
  }

  /**
   * sets an attribute; a null value is ignored
   */
  public final void setAttribute(String key, String value) {
    if (value == null) return;
    if (attributes == null) attributes = new Hashtable();
    attributes.put(key, value);
  }

  public final boolean hasAttributeValue(String key, String value) {
    // value must not be null; an absent attribute gives false.
    return value.equals(getAttribute(key));
  }

  /**
   * @return whether a direct child with this tag has the attribute value
   */
  public final boolean hasChildWithAttribute(String tag, String key, String value) {
    if (children == null) return false;
    for (int i = 0; i < children.size(); i++) {
      Stanza child = (Stanza) children.elementAt(i);
      if (tag.equals(child.getTagName()) && child.hasAttributeValue(key, value)) return true;
    }
    return false;
  }

  /**
   * @return the first direct child with this tag, or null
   */
  public final Stanza getChild(String tag) {
    if (children == null) return null;
    for (int i = 0; i < children.size(); i++) {
      Stanza child = (Stanza) children.elementAt(i);
      if (tag.equals(child.getTagName())) return child;
    }
    return null;
  }

  /**
   * @return the child stanzas, or null if there are none
   */
  public final Vector getChildren() {
    return children;
  }

  public final void addChild(Stanza child) {
    if (children == null) children = new Vector();
    children.addElement(child);
  }

  /**
   * @return the text, "" if there is none
   */
  public final String getText() {
    return text == null ? "" : text;
  }

  public final void setText(String text) {
    this.text = text;
  }

  /**
   * @return the text of the first child with this tag, "" if absent
   */
  public final String getChildText(String tag) {
    Stanza child = getChild(tag);
    return child == null ? "" : child.getText();
  }

  public final String getChildAttribute(String tag, String key) {
    Stanza child = getChild(tag);
    return child == null ? null : child.getAttribute(key);
  }

  /**
   * @return the tag of the first child of the child with this tag
   *   (the condition of an error), or null
   */
  public final String getNestedTagName(String tag) {
    Stanza child = getChild(tag);
    if (child == null || child.getChildren() == null) return null;
    // Only the first child of that element is looked at.
    return ((Stanza) child.getChildren().elementAt(0)).getTagName();
  }

  /**
   * @return the stanza as XML to send; the text is written as it is
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // getTagName() rather than the field, so subclasses supply their name.
    sb.append('<').append(getTagName());
    if (attributes != null) {
      for (Enumeration keys = attributes.keys(); keys.hasMoreElements();) {
        String key = (String) keys.nextElement();
        // Attribute order follows Hashtable enumeration, not the order they were set.
        sb.append(' ').append(key).append("='").append(escape((String) attributes.get(key))).append('\'');
      }
    }
    // A stanza with no children and no text is written as an empty element.
    if (children == null && (text == null || text.length() == 0)) {
      return sb.append("/>").toString();
    }
    sb.append('>');
    if (text != null) sb.append(text);
    if (children != null) {
      for (int i = 0; i < children.size(); i++) {
        sb.append(children.elementAt(i).toString());
      }
    }
    return sb.append("</").append(getTagName()).append('>').toString();
  }

  private static String escape(String value) {
    // Values are written in single quotes, so ' must be escaped; & and < may not appear raw in XML
    // attribute values.
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '&') sb.append("&amp;");
      else if (c == '<') sb.append("&lt;");
      else if (c == '\'') sb.append("&apos;");
      else if (c == '"') sb.append("&quot;");
      else sb.append(c);
    }
    return sb.toString();
  }
}
