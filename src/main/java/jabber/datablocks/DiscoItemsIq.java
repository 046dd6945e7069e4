/*
 * Reads a disco#items answer into DiscoItem objects and builds nothing to send. A null response
 * yields an empty list, so getItems never returns null.
 */
package jabber.datablocks;

import jabber.Stanza;

import java.util.Enumeration;
import java.util.Vector;

public final class DiscoItemsIq extends Stanza {
    private Vector items = null;

    public final String getTagName() {
        return "iq";
    }

    public final Vector getItems() {
        return this.items;
    }

    public DiscoItemsIq(Stanza response) {
        if (response != null) {
            this.items = new Vector();
            Enumeration children = response.getChildren().elements();

            while (children.hasMoreElements()) {
                Stanza element;
                // Only children in the disco#items namespace that hold an item are scanned. Each
                // of their children becomes one DiscoItem from its own jid and name, added in the
                // update step after element moves to that child.
                if ((element = (Stanza)children.nextElement()).hasAttributeValue("xmlns", "http://jabber.org/protocol/disco#items") && element.getChild("item") != null) {
                    for (Enumeration entries = element.getChildren().elements(); entries.hasMoreElements(); this.items.addElement(new DiscoItem(element.getAttribute("jid"), element.getAttribute("name")))) {
                        element = (Stanza)entries.nextElement();
                    }
                }
            }
        } else {
            this.items = new Vector(0);
        }

    }
}
