/*
 * Turns a pubsub event message into one FeedEntry per child of its event's items element. The
 * stanza must contain event and items, since both are followed without null checks.
 */
package jabber.datablocks;

import jabber.Stanza;

import java.util.Enumeration;
import java.util.Vector;

public final class PubSubMessage extends Stanza {
    private Vector items = null;

    public final String getTagName() {
        return "message";
    }

    public final Vector getItems() {
        return this.items;
    }

    public PubSubMessage(Stanza stanza) {
        this.items = new Vector();
        Vector entries = stanza.getChild("event").getChild("items").getChildren();

        // The update step builds from stanza after it has moved to the current item, so each
        // FeedEntry reads one item.
        for (Enumeration elements = entries.elements(); elements.hasMoreElements(); this.items.addElement(new FeedEntry(stanza))) {
            stanza = (Stanza)elements.nextElement();
        }

    }
}
