/*
 * Wraps a message stanza for reading or for sending. The Stanza constructor copies the sender,
 * trimmed body and subject of a received message into fields. The string constructor builds an
 * outgoing chat or groupchat message with an escaped body child, and the parent/attributes
 * constructor defers to Stanza. Both JID accessors split the stored sender at its first slash.
 */
package jabber.datablocks;

import app.Mabber20;
import jabber.Stanza;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ChatMessage extends Stanza {
    private String from = null;
    private String body = null;
    private String subject = null;

    public final String getBody() {
        return this.body;
    }

    /**
     * "a@b/phone" gives "a@b"; without a slash, or with one at index 0, the whole sender is
     * returned, null included.
     */
    public final String getJid() {
        if (this.from != null && this.from.indexOf("/") > 0) {
            int slash = this.from.indexOf("/");
            return this.from.substring(0, slash);
        } else {
            return this.from;
        }
    }

    /**
     * "a@b/phone" gives "phone"; null when there is no sender or no slash past index 0.
     */
    public final String getResource() {
        if (this.from != null && this.from.indexOf("/") > 0) {
            int slash = this.from.indexOf("/");
            return this.from.substring(slash + 1, this.from.length());
        } else {
            return null;
        }
    }

    public ChatMessage(Stanza message) {
        message.getAttribute("to");
        this.from = message.getAttribute("from");
        if (message.getAttribute("type") != null) {
            message.getAttribute("type").equals("groupchat");
        }

        if (message.getChildren() != null) {
            Enumeration children = message.getChildren().elements();

            while (children.hasMoreElements()) {
                Stanza child;
                // Only body and subject children are read, and if several appear the last one
                // wins; the body is trimmed, the subject kept as is.
                if ((child = (Stanza)children.nextElement()).getTagName() != null && child.getTagName().equals("body")) {
                    this.body = child.getText().trim();
                } else if (child.getTagName() != null && child.getTagName().equals("subject")) {
                    this.subject = child.getText();
                }
            }
        }

    }

    public ChatMessage(String to, String from, String text, boolean groupchat) {
        if (to != null) {
            this.setAttribute("to", to);
        }

        // A groupchat message never gets a from attribute; only one-to-one chat carries the
        // sender.
        if (groupchat) {
            this.setAttribute("type", "groupchat");
        } else {
            this.setAttribute("type", "chat");
            if (from != null) {
                this.setAttribute("from", from);
            }
        }

        if (to != null) {
            this.setAttribute("to", to);
        }

        if (text != null) {
            this.addBody(Mabber20.escapeXml(text));
        }

    }

    public ChatMessage(Stanza parent, Hashtable attributes) {
        super("message", parent, attributes);
    }

    private void addBody(String text) {
        Stanza body;
        (body = new Stanza("body", null, null)).setText(text);
        this.addChild(body);
    }

    public final String getTagName() {
        return "message";
    }

    public final String getSubject() {
        return this.subject;
    }
}
