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
        Stanza iq = this;
        iq.setAttribute("type", "result");
        iq.setAttribute("xmlns", "jabber:client");
        iq.setAttribute("id", id);
        Stanza query = new Stanza("query", null, null);
        query.setAttribute("xmlns", namespace);
        iq.addChild(query);
        this.validate(iq);
    }
}
