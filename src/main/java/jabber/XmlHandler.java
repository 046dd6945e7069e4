package jabber;

import java.util.Hashtable;

/**
 * receives the events of an <code>xmlparser.XmlParser</code>
 */
public interface XmlHandler {
  /**
   * @param name the lowercased tag name
   * @param attributes the attributes, or null if there are none
   */
  void onStartTag(String name, Hashtable attributes);

  /**
   * Ends the innermost open element; no name is passed.
   */
  void onEndTag();

  /**
   * One element's text may arrive in several calls.
   */
  void onText(String text);
}
