/*
 * Holds an iq error as code, error type and condition. It is either read from a received iq, or
 * built from arguments and then read back from itself through the same parse, so the getters
 * behave alike on both paths.
 */
package jabber.datablocks;

import jabber.Stanza;

public final class ErrorIq extends Stanza {
    private String code = null;
    private String errorType = null;
    private String condition = null;

    public final String getTagName() {
        return "iq";
    }

    /**
     * Takes code and type from the error child and the condition from the element nested in it;
     * the table below is consulted only while the code is missing.
     */
    private void parse(Stanza iq) {
        iq.getAttribute("id");
        iq.getAttribute("type");
        iq.getAttribute("xmlns");
        iq.getChildAttribute("query", "xmlns");
        this.code = iq.getChildAttribute("error", "code");
        this.errorType = iq.getChildAttribute("error", "type");
        this.condition = iq.getNestedTagName("error");
        String[] codes = {"401", "not-authorized", "403", "forbidden", "404", "item-not-found", "407", "registration-required", "409", "conflict", "503", "service-unavailable"};
        // Odd indices hold condition names, each preceded by its code. Condition "conflict" with
        // no code matches at index 9 and sets code "409"; an unknown condition leaves the code
        // null.
        for (int i = 1; this.code == null && i < codes.length; i += 2) {
            if (codes[i].equals(this.condition)) this.code = codes[i - 1];
        }
    }

    public final String getCode() {
        return this.code;
    }

    public final String getErrorType() {
        return this.errorType;
    }

    public final String getCondition() {
        return this.condition;
    }

    public ErrorIq(Stanza iq) {
        this.parse(iq);
    }

    public ErrorIq(String id, String namespace, String code, String type, String condition) {
        this.setAttribute("type", "error");
        this.setAttribute("xmlns", "jabber:client");
        this.setAttribute("id", id);
        Stanza query = new Stanza("query", null, null);
        query.setAttribute("xmlns", namespace);
        Stanza error = new Stanza("error", null, null);
        error.setAttribute("code", code);
        error.setAttribute("type", type);
        // The condition argument becomes a tag name under error, in the xmpp-stanzas namespace.
        Stanza conditionElement = new Stanza(condition, null, null);
        conditionElement.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas");
        error.addChild(conditionElement);
        this.addChild(query);
        this.addChild(error);
        this.parse(this);
    }
}
