/*
 * An iq stanza with no fields of its own, built from a parent and an attribute table.
 */
package jabber.datablocks;

import jabber.Stanza;

import java.util.Hashtable;

public final class GenericIq extends Stanza {
    public final String getTagName() {
        return "iq";
    }

    public GenericIq(Stanza parent, Hashtable attributes) {
        super(parent, attributes);
    }
}
