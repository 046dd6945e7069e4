/*
 * Builds a result iq for the given id, with xmlns jabber:client and a single query child in the
 * given namespace. The other constructor accepts a received iq.
 */
package jabber.datablocks;

import jabber.Stanza;

public final class ResultIq extends Stanza {
    public final String getTagName() {
        return "iq";
    }

    private void validate(Stanza iq) {
        iq.getAttribute("id");
        iq.getAttribute("type");
        iq.getAttribute("xmlns");
        iq.getChildAttribute("query", "xmlns");
    }

    public ResultIq(Stanza iq) {
        this.validate(iq);
    }

    public ResultIq(String id, String namespace) {
        this.setAttribute("type", "result");
        this.setAttribute("xmlns", "jabber:client");
        this.setAttribute("id", id);
        Stanza query = new Stanza("query", null, null);
        query.setAttribute("xmlns", namespace);
        this.addChild(query);
        this.validate(this);
    }
}
