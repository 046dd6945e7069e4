/*
 * Holds one roster contact: bare JID, name, subscription, groups, and a numeric status with its
 * text. setStatus and setStatusText call equals on the subscription, so it must be non-null first.
 * Both constructors start at status 6 with text "offline".
 */
package jabber.datablocks;

import jabber.Stanza;

public final class RosterItem {
    private String jid;
    private String name;
    private String subscription;
    private String[] groups;
    private String statusText;
    private int status;

    public final String getJid() {
        return this.jid;
    }

    public final String getName() {
        return this.name;
    }

    public final String getSubscription() {
        return this.subscription;
    }

    public final String[] getGroups() {
        return this.groups;
    }

    public final int getStatus() {
        return this.status;
    }

    /**
     * For none or from, status 6 and a fixed notice are forced, whatever the argument. Otherwise
     * the value is stored, but 6 becomes 5 for both or to: "both" with 6 stores 5, while "remove"
     * with 6 keeps 6.
     */
    public final void setStatus(int status) {
        // Without a subscription to the contact its presence cannot be seen.
        if (!this.getSubscription().equals("none") && !this.getSubscription().equals("from")) {
            if (status == 6) {
                if (this.getSubscription().equals("both") || this.getSubscription().equals("to")) {
                    status = 5;
                }
            }

            this.status = status;
        } else {
            this.status = 6;
            this.setStatusText("Du bist noch nicht berechtigt den Status dieses Kontaktes zu sehen. Frage noch einmal nach Autorisierung.");
        }

    }

    /**
     * Copies into an array one longer; null is ignored and duplicates are kept, so ["a"] plus "a"
     * gives ["a","a"].
     */
    public final void addGroup(String group) {
        if (group != null) {
            if (this.groups != null) {
                String[] extended = new String[this.groups.length + 1];

                for (int i = 0; i < extended.length - 1; ++i) {
                    extended[i] = this.groups[i];
                }

                extended[extended.length - 1] = group;
                this.groups = extended;
            } else {
                this.groups = new String[1];
                this.groups[0] = group;
            }
        }

    }

    /**
     * Removes only the first equal entry: ["a","b","a"] minus "a" gives ["b","a"]. Removing the
     * sole group sets groups to null, and an absent name changes nothing.
     */
    public final void removeGroup(String group) {
        if (this.groups == null) {
            return;
        }

        if (group == null) {
            return;
        }

        int index = -1;

        int i;
        for (i = 0; i < this.groups.length; ++i) {
            if (this.groups[i].equals(group)) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            String[] remaining = null;
            if (this.groups.length > 1) {
                remaining = new String[this.groups.length - 1];
                int next = 0;

                for (i = 0; i < this.groups.length; ++i) {
                    if (i != index) {
                        remaining[next++] = this.groups[i];
                    }
                }
            }

            this.groups = remaining;
        }

    }

    public final void setJid(String jid) {
        this.jid = jid;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    public final String getStatusText() {
        return this.statusText;
    }

    /**
     * Null is ignored for visible subscriptions; for none or from the fixed notice replaces any
     * argument.
     */
    public final void setStatusText(String statusText) {
        if (!this.getSubscription().equals("none") && !this.getSubscription().equals("from")) {
            if (statusText == null) {
                return;
            } else {
                this.statusText = statusText;
            }
        } else {
            this.statusText = "Du bist noch nicht berechtigt den Status dieses Kontaktes zu sehen. Frage noch einmal nach Autorisierung.";
        }
    }

    public RosterItem(Stanza item) {
        this.status = 6;
        this.statusText = "offline";
        // Strip the resource part from the JID.
        int slash;
        // "a@b/phone" becomes "a@b"; a slash at index 0 gives an empty JID, and with no jid
        // attribute the JID stays null.
        if (item.getAttribute("jid") != null) {
            if ((slash = item.getAttribute("jid").indexOf("/")) > -1) {
                this.jid = item.getAttribute("jid").substring(0, slash);
            } else {
                this.jid = item.getAttribute("jid");
            }
        }

        if (item.getAttribute("name") != null) {
            this.name = item.getAttribute("name");
        } else {
            this.name = this.jid;
        }

        this.subscription = item.getAttribute("subscription");
        item.getAttribute("ask");
        if (item.getChildren() != null) {
            // Every child's text becomes a group, whatever its tag.
            this.groups = new String[item.getChildren().size()];

            for (int i = 0; i < item.getChildren().size(); ++i) {
                this.groups[i] = ((Stanza)item.getChildren().elementAt(i)).getText();
            }
        }

    }

    public RosterItem() {
        this.status = 6;
        this.statusText = "offline";
    }
}
