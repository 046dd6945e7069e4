/*
 * Either builds the roster get request, with id "7" and the given from, or reads item stanzas into
 * RosterItem objects. getItems is null for the request and empty when the list is null.
 */
package jabber.datablocks;

import jabber.Stanza;

import java.util.Enumeration;
import java.util.Vector;

public final class RosterIq extends Stanza {
    private Vector items;

    public final String getTagName() {
        return "iq";
    }

    public final Vector getItems() {
        return this.items;
    }

    public RosterIq(String from) {
        this("7", from);
    }

    private RosterIq(String id, String from) {
        this.setAttribute("from", from);
        this.setAttribute("id", id);
        this.setAttribute("type", "get");
        Stanza query = new Stanza("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:roster");
        this.addChild(query);
    }

    /**
     * Each element of the vector is read as one RosterItem, in order.
     */
    public RosterIq(Vector children) {
        if (children != null) {
            this.items = new Vector(children.size() + 1);
            Enumeration elements = children.elements();

            while (elements.hasMoreElements()) {
                Stanza element = (Stanza)elements.nextElement();
                this.items.addElement(new RosterItem(element));
            }
        } else {
            this.items = new Vector(0);
        }

    }
}
