/*
 * Represents the stream:error element; both constructors defer to the Stanza parent/attributes
 * constructor, the no-argument one with nulls.
 */
package jabber.datablocks;

import jabber.Stanza;

import java.util.Hashtable;

public final class StreamError extends Stanza {
    public final String getTagName() {
        return "stream:error";
    }

    public StreamError() {
        this(null, null);
    }

    public StreamError(Stanza parent, Hashtable attributes) {
        super(parent, attributes);
    }
}
