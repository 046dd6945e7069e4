/*
 * Builds an outgoing iq of type set with a jabber:iq:auth query, filled entirely in the
 * constructor. Each null argument leaves its element out. Children are added in the order
 * username, then password or digest, then resource.
 */
package jabber.datablocks;

import jabber.Digester;
import jabber.Stanza;

public final class AuthIq extends Stanza {
    public final String getTagName() {
        return "iq";
    }

    public AuthIq(String username, String password, String resource, String streamId) {
        this.setAttribute("id", "4");
        this.setAttribute("type", "set");
        this.setAttribute("xml:lang", "de-DE");
        Stanza query = new Stanza("query", null, null);
        query.setAttribute("xmlns", "jabber:iq:auth");
        this.addChild(query);
        Stanza element;
        if (username != null) {
            element = new Stanza("username", null, null);
            element.setText(username);
            query.addChild(element);
        }

        if (password != null) {
            // With a stream id the password is sent as a digest instead of plain text.
            String value;
            if (streamId != null) {
                // The digest input is the stream id followed directly by the password, so stream
                // id "abc" and password "pw" hash the string "abcpw".
                value = Digester.digest(streamId.concat(password));
                element = new Stanza("digest", null, null);
            } else {
                value = password;
                element = new Stanza("password", null, null);
            }

            element.setText(value);
            query.addChild(element);
        }

        if (resource != null) {
            element = new Stanza("resource", null, null);
            element.setText(resource);
            query.addChild(element);
        }

    }
}
