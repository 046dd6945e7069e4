/*
 * Models a presence stanza. The Stanza constructor parses a received presence into sender, show,
 * status and an error flag. The other constructors keep the defaults: an empty sender, show
 * "online" and status "Online". The type is read before the children, so show and status children
 * override it.
 */
package jabber.datablocks;

import jabber.Stanza;

import java.util.Enumeration;
import java.util.Hashtable;

public final class Presence extends Stanza {
    private String sender = "";
    private String show = "online";
    private String status = "Online";
    private boolean error = false;

    /**
     * "a@b/phone" gives "a@b"; a sender with no slash, or with one at index 0, is returned whole,
     * and it is null when the stanza had no from.
     */
    public final String getJid() {
        if (this.sender != null && this.sender.indexOf("/") > 0) {
            int slash = this.sender.indexOf("/");
            return this.sender.substring(0, slash);
        } else {
            return this.sender;
        }
    }

    /**
     * Gives "phone" for "a@b/phone", or null when no slash follows the first character.
     */
    public final String getResource() {
        if (this.sender != null && this.sender.indexOf("/") > 0) {
            int slash = this.sender.indexOf("/");
            return this.sender.substring(slash + 1, this.sender.length());
        } else {
            return null;
        }
    }

    public final String getTagName() {
        return "presence";
    }

    public final String getShow() {
        return this.show;
    }

    public final String getStatus() {
        return this.status;
    }

    public final boolean isError() {
        return this.error;
    }

    public Presence() {
        this(null, null);
    }

    public Presence(Stanza parent, Hashtable attributes) {
        super(parent, attributes);
    }

    public Presence(Stanza stanza) {
        if (stanza != null) {
            this.sender = stanza.getAttribute("from");
            String type;
            // Subscription types and unavailable copy the type into show and empty the status.
            // Error sets only the flag and empties the status, leaving show "online". Any other
            // type, or none, keeps the defaults.
            if ((type = stanza.getAttribute("type")) != null) {
                if (type.equals("unavailable")) {
                    this.show = "unavailable";
                    this.status = "";
                } else if (type.equals("subscribe")) {
                    this.show = "subscribe";
                    this.status = "";
                } else if (type.equals("subscribed")) {
                    this.show = "subscribed";
                    this.status = "";
                } else if (type.equals("unsubscribe")) {
                    this.show = "unsubscribe";
                    this.status = "";
                } else if (type.equals("unsubscribed")) {
                    this.show = "unsubscribed";
                    this.status = "";
                } else if (type.equals("error")) {
                    this.error = true;
                    this.status = "";
                }
            }

            if (stanza.getChildren() != null) {
                Enumeration children = stanza.getChildren().elements();

                while (children != null && children.hasMoreElements()) {
                    Stanza child;
                    if ((child = (Stanza)children.nextElement()) != null) {
                        if (child.getTagName() != null && child.getTagName().equals("show")) {
                            // Type "unavailable" with a status child "Lunch" ends with show
                            // "unavailable" and status "Lunch".
                            this.show = child.getText().trim();
                        }

                        if (child.getTagName() != null && child.getTagName().equals("status")) {
                            this.status = child.getText().trim();
                        }

                        // isError depends only on the type attribute.
                        if (child.getTagName() != null && child.getTagName().equals("error")) {
                            child.getAttribute("code");
                            child.getAttribute("type");
                        }
                    }
                }
            }

        }
    }
}
