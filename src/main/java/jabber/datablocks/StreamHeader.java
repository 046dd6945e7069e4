/*
 * Represents the stream:stream element; both constructors defer to the Stanza parent/attributes
 * constructor, the no-argument one with nulls.
 */
package jabber.datablocks;

import jabber.Stanza;

import java.util.Hashtable;

public final class StreamHeader extends Stanza {
    public final String getTagName() {
        return "stream:stream";
    }

    public StreamHeader() {
        this(null, null);
    }

    public StreamHeader(Stanza parent, Hashtable attributes) {
        super(parent, attributes);
    }
}
