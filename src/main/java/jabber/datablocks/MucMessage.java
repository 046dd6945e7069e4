/*
 * Reads the sender, target, invite reason and room password of a received message from any child
 * in the muc#user namespace. The message must have a children list, since it is enumerated without
 * a null check.
 */
package jabber.datablocks;

import jabber.Stanza;

import java.util.Enumeration;

public final class MucMessage extends Stanza {
    private String to = null;
    private String from = null;
    private String reason = null;
    private String password = null;

    public final String getTagName() {
        return "message";
    }

    public final String getPassword() {
        return this.password;
    }

    public final String getReason() {
        return this.reason;
    }

    public final String getTo() {
        return this.to;
    }

    public final String getFrom() {
        return this.from;
    }

    public MucMessage(Stanza message) {
        this.from = message.getAttribute("from");
        this.to = message.getAttribute("to");
        Enumeration children = message.getChildren().elements();

        while (children.hasMoreElements()) {
            Stanza child;
            // Other children are ignored; if several muc#user children exist, later ones overwrite
            // earlier values.
            if ((child = (Stanza)children.nextElement()).hasAttributeValue("xmlns", "http://jabber.org/protocol/muc#user")) {
                Stanza element = child.getChild("invite");
                if (element != null) {
                    if (element.getAttribute("to") != null) {
                        element.getAttribute("to");
                    }

                    // For an invitation the room is the target and the inviter the sender.
                    if (element.getAttribute("from") != null) {
                        // A message from room@conf carrying an invite from a@b ends with to
                        // room@conf and from a@b.
                        this.to = message.getAttribute("from");
                        message.getAttribute("to");
                        this.from = element.getAttribute("from");
                    }

                    // The reason is taken even when the invite has no from attribute.
                    this.reason = element.getChildText("reason");
                }

                // The password is checked apart from the invite, so a muc#user child can supply
                // one without an invitation.
                if ((element = child.getChild("password")) != null) {
                    this.password = element.getText();
                }
            }
        }

    }
}
